package com.telmevik.edward.phonetrafficmonitor.socket;

public class MyEvent {

    private boolean bSignaled = false;

    /**
     * Clears the signal and wakes every waiter.
     */
    public synchronized void ResetEvent(){
        bSignaled = false;
        notifyAll();
    }

    /**
     * Signals until the next ResetEvent, and wakes one waiter.
     */
    public synchronized void SetEvent(){
        bSignaled = true;
        notify();
    }

    /**
     * True if signalled already, or woken before iTimeOut ms have passed. 0 waits until notified and then returns false.
     * An interrupt returns false and stays set on the thread.
     */
    public synchronized boolean WaitForSingleObject(int iTimeOut){
        long dwEnterTime = System.currentTimeMillis();

        try{
            if(!bSignaled)
                wait(iTimeOut);
        }catch (InterruptedException e){
            Thread.currentThread().interrupt();
            return false;
        }catch (Exception e){
            e.printStackTrace();
        }
        long dwCurrentTime = System.currentTimeMillis();
        return (dwCurrentTime-dwEnterTime) < iTimeOut;

    }

}
