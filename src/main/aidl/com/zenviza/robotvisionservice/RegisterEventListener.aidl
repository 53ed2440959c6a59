package com.zenviza.robotvisionservice;

interface RegisterEventListener {
    void OnRegisterEvent(String event);
}
