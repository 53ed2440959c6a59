package com.zenviza.robotvisionservice;

interface HeadListener {
    void OnHeadStart(int personId);
    void OnHeadEnd(int personId, boolean isok);
    void OnHeadData(int personId, in byte[] data, int len);
}
