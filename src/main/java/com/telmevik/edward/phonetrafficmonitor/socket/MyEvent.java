package com.telmevik.edward.phonetrafficmonitor.socket;

public class MyEvent {

    /**
     * Wakes every waiter.
     */
    public synchronized void ResetEvent(){
        notifyAll();
    }

    /**
     * Wakes one waiter.
     */
    public synchronized void SetEvent(){
        notify();
    }

    /**
     * True if woken before iTimeOut ms have passed. 0 waits until notified and then returns false.
     */
    public synchronized boolean Waitforsingleobject(int iTimeOut){
        long dwEnterTime = System.currentTimeMillis();
        long lTimeOut = iTimeOut;

        try{
            wait(lTimeOut);
        }catch (Exception e){
            e.printStackTrace();
        }
        long dwCurrenTime = System.currentTimeMillis();
        return (dwCurrenTime-dwEnterTime) < iTimeOut;

    }

}
