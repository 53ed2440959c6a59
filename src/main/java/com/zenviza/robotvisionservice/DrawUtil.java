/*
 * Parses detection event strings and draws corner-bracket boxes with optional labels on a
 * SurfaceView. Static arrays keep up to 10 boxes for each of 12 event kinds, in slots of five
 * floats (left, top, right, bottom, visible flag), shared by every caller. The public drawAnim
 * stores one box per call and redraws the whole surface only when that box is the last of its
 * kind's batch and a change has been flagged. cleanCanvas wipes the surface but leaves the stored
 * boxes.
 */
package com.zenviza.robotvisionservice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.view.SurfaceView;

public class DrawUtil {
    public static final String TAG = "DrawUtil";

    /**
     * Preview width used to mirror x in portrait; each drawAnim call overwrites it.
     */
    private static int mWidth = 1280;

    /**
     * buildRect sets this false when a redraw is needed; the private drawAnim sets it true.
     */
    private static boolean isClear = true;

    /**
     * The position in this array is the kind number used for color, sizeX and slot offsets.
     */
    private static final String[] mItemString = {"handwave", "cover", "face", "move", "paper", "rock", "scissors", "faceinfo", "falldown", "fire", "human", "object"};
    private static int[] color = {Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW, Color.BLACK, Color.GRAY,
            Color.WHITE, Color.CYAN, Color.MAGENTA, 0xff366514, 0xff368f84, 0xff984565};

    private static int maxlength = mItemString.length;
    private static int maxEvent = 10;
    private static int EventSize = 5;
    /**
     * 50 floats per kind and 600 in all; "face" (2), box index 3 starts at 2 * 50 + 3 * 5 = 115.
     */
    private static int EventBuffSize = EventSize * maxEvent;
    private static int maxEventBuffSize = maxlength * maxEvent * EventSize;

    private static float[] rectS = new float[EventSize];
    private static float[] rectT = new float[EventSize];
    /**
     * sizeX holds each kind's latest box count; clearX records that a kind's last box was empty.
     */
    private static float[] sizeX = new float[maxlength];
    private static boolean[] clearX = new boolean[maxlength];
    private static float[] rectX = new float[maxEventBuffSize];
    private static String[] NickName = new String[maxEventBuffSize];

    /**
     * An unknown name resolves to 0, so it recolors "handwave".
     */
    public static void setColor(String type, int col) {
        int i = getType(type);
        if (i < color.length)
            color[i] = col;
    }

    public static void cleanCanvas(SurfaceView outputView) {
        Canvas canvas = outputView.getHolder().lockCanvas();
        // No canvas means the surface is not ready; nothing is drawn.
        if (canvas == null)
            return;
        try {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            outputView.getHolder().unlockCanvasAndPost(canvas);
        }
    }

    public static void drawAnim(Context context, String event, SurfaceView outView, float scale_bit, int preview_width, boolean isLANDSCAPE, boolean drawlable, boolean drawsub) {
        // Fields split by ';': kind, detail (for face, a comma list with the label at 1 and
        // progress at 3 and 4), count, 1-based index, then x, y, width and height; bad numbers or
        // missing fields throw.
        String[] Array = event.split(";");
        int type = getType(Array[0]);
        String nickname = "";
        if (drawlable) {
            nickname = Array[0];
            if (Array[0].equals("face")) {
                String[] arrs = Array[1].split(",");
                if (arrs.length > 1) {
                    nickname = arrs[1];
                }
                //是否显示识别过程
                if (drawsub && arrs.length > 4) {
                    nickname += " (" + arrs[3] + "/" + arrs[4] + ")";
                }
            }
        }
        sizeX[type] = Integer.parseInt(Array[2]);
        final int i = Integer.parseInt(Array[3]);
        mWidth = preview_width;
        // Indexes 0 and 1 both write slot 0, and 10 writes slot 9.
        if (i <= maxEvent) {
            rectS[0] = Integer.parseInt(Array[4]);
            rectS[1] = Integer.parseInt(Array[5]);
            rectS[2] = Integer.parseInt(Array[6]);
            rectS[3] = Integer.parseInt(Array[7]);
            buildRect(scale_bit, rectX, rectS, nickname, type, (i > 0) ? (i - 1) : 0, isLANDSCAPE);
            // Drawing waits for the box whose index equals the count, so a batch appears at once.
            if (sizeX[type] == i && !isClear) {
                drawAnim(context, outView, rectX, sizeX, NickName);
            }
        }
    }

    private static int getType(String str) {
        // Unknown names fall back to 0.
        int type = 0;
        for (int i = 0; i < maxlength; i++) {
            if (str.equals(mItemString[i])) {
                type = i;
                break;
            }
        }
        return type;
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    private static int dip2px(Context c, float dpValue) {
        final float scale = getDisplayMetrics(c).density;
        // +0.5 then truncation rounds; 3 dp at density 2.75 gives 8.
        return (int) (dpValue * scale + 0.5f);
    }

    private static void buildRect(float scale, float[] dst, float[] src, String nickname, int type, int i, boolean isLANDSCAPE) {
        int EventStart = EventBuffSize * type + EventSize * i;
        NickName[EventStart + 0] = nickname;
        // Landscape scales directly; portrait mirrors x, so with mWidth 1280, x 100 and width 200
        // the box spans 980..1180 before scaling.
        if (isLANDSCAPE) {
            dst[EventStart + 0] = scale * (src[0]);
            dst[EventStart + 1] = scale * (src[1]);
            dst[EventStart + 2] = scale * (src[0] + src[2]);
            dst[EventStart + 3] = scale * (src[1] + src[3]);
            // Zero width or height marks the slot hidden.
            dst[EventStart + 4] = (src[2] * src[3] > 0) ? 1 : 0;
        } else {
            dst[EventStart + 0] = scale * (mWidth - src[0] - src[2]);
            dst[EventStart + 1] = scale * (src[1]);
            dst[EventStart + 2] = scale * (mWidth - src[0]);
            dst[EventStart + 3] = scale * (src[1] + src[3]);
            dst[EventStart + 4] = (src[2] * src[3] > 0) ? 1 : 0;
        }

        if (dst[EventStart + 4] > 0) {
            clearX[type] = false;
            isClear = false;
        } else {
            // Repeated empty boxes of a kind request only one redraw.
            if (!clearX[type]) {
                clearX[type] = true;
                isClear = false;
            }
        }
    }

    private static void drawAnim(Context context, SurfaceView outView, float[] rect, float[] size, String[] lable) {
        Paint paint = new Paint();
        paint.setAntiAlias(true); //锯齿不显示

        // If no canvas is available, isClear stays false and the next batch retries.
        Canvas canvas = outView.getHolder().lockCanvas();//获取画布

        if (canvas == null)
            return;

        try {
            if (!isClear) {
                isClear = true;
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }

            int strokesize = dip2px(context, 3);

            // Every kind is redrawn from its stored slots, up to its latest count.
            for (int type = 0; type < mItemString.length; type++) {
                paint.setColor(color[type]);
                for (int i = 0; i < size[type]; i++) {
                    int EventStart = EventBuffSize * type + EventSize * i;
                    if (rect[EventStart + 4] > 0) {
                        String nickname = lable[EventStart + 0];
                        rectT[0] = rect[EventStart + 0];
                        rectT[1] = rect[EventStart + 1];
                        rectT[2] = rect[EventStart + 2];
                        rectT[3] = rect[EventStart + 3];

                        // Integer division: a 6 px stroke gives -3, which stretches each arm so
                        // the corners meet. width and height are negative, so arms point inward
                        // and each is one fifth of the box width; a box 100..300 has its first arm
                        // run from 303 to 260.
                        float heng = -(strokesize / 2);
                        float width = rectT[0] - rectT[2];
                        float height = rectT[1] - rectT[3];
                        float length = width / 5;
                        paint.setStrokeWidth(strokesize);
                        paint.setStyle(Paint.Style.STROKE);

                        float x2 = rectT[2];
                        float y2 = rectT[3];


                        // The corners are drawn in turn from the bottom-right point around the
                        // box.
                        canvas.drawLine(x2 - heng, y2, x2 + length, y2, paint);
                        canvas.drawLine(x2, y2 - heng, x2, y2 + length, paint);

                        x2 += width;
                        canvas.drawLine(x2 + heng, y2, x2 - length, y2, paint);
                        canvas.drawLine(x2, y2 - heng, x2, y2 + length, paint);

                        y2 += height;
                        canvas.drawLine(x2 + heng, y2, x2 - length, y2, paint);
                        canvas.drawLine(x2, y2 + heng, x2, y2 - length, paint);

                        x2 -= width;
                        canvas.drawLine(x2 - heng, y2, x2 + length, y2, paint);
                        canvas.drawLine(x2, y2 + heng, x2, y2 - length, paint);

                        if (!nickname.isEmpty()) {
                            // The fill style set here is changed back to stroke at the next box.
                            paint.setStrokeWidth(0);
                            paint.setStyle(Paint.Style.FILL); //实心
                            paint.setTextSize(dip2px(context, 20));
                            canvas.drawText(nickname, rectT[0], rectT[1] - 30, paint);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Posting in finally releases the canvas even if drawing threw.
            outView.getHolder().unlockCanvasAndPost(canvas);
        }
    }
}
