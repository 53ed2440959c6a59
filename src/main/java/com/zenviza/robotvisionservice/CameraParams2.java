/*
 * Holds the settings CameraHelper2's constructor copies: surface, preview size, autofocus switch
 * and frame listener.
 */
package com.zenviza.robotvisionservice;

import android.view.SurfaceView;

/**
 * Parameters for CameraHelper2
 */
public class CameraParams2 {
    public SurfaceView surfaceView;

    public int preview_width;
    public int preview_height;
    public boolean preview_autofocus;   //是否打开自动聚焦

    public CameraHelper2.CameraHelper2Listener cameraHelper2Listener;
}
