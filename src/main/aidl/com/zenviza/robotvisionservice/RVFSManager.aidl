package com.zenviza.robotvisionservice;

import com.zenviza.robotvisionservice.HeadListener;
import com.zenviza.robotvisionservice.RegisterEventListener;

interface RVFSManager {
    void registerListener(RegisterEventListener listener);
    void unregisterListener(RegisterEventListener listener);
    void SetVideoMode(boolean on, boolean off);
    boolean IsCameraStop();
    void SetImageWH(int width, int height);
    void SetAutoRegister(boolean isAutoRegister);
    void SendImage(in byte[] data, int index);
    boolean IsFaceRegisterBusy();
    boolean SendCmd(String cmd);
    List<String> GetUserList(String key);
    void ChangeKey(String keyold, String keynew);
    void GetHead(String key, int personId, HeadListener listener);
}
