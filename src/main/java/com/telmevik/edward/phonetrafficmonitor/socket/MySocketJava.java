package com.telmevik.edward.phonetrafficmonitor.socket;

/**
 * Demo: logs in to the server whose IP is the first argument, fetches XML into a 1 MB buffer, then
 * drops video every 10 s ten times. Waits for a key before Uninit.
 */
public class MySocketJava {
    public static void main(String[] args)
    {
        KaerNetclass.GetInstance().Init();
        if(KaerNetclass.GetInstance().UserLogin(args.length > 0 ? args[0] : "192.168.2.247",22616,"demo_user","PASSWORD_PLACEHOLDER") != 13){
            System.out.println("UserLogin Error");
        }else{
            byte[] bXmlBuf = new byte[1024*1024];
            if(KaerNetclass.GetInstance().QuestXml(bXmlBuf,1024*1024) <= 0){
                System.out.println("QuestXml Error");
            }else{
                for(int iLoop=0;iLoop<10;iLoop++){
                    try{
                        Thread.sleep(10*1000);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    KaerNetclass.GetInstance().DisconnectVedio();
                }
            }
        }

        try{
            System.in.read();
        }catch (Exception e){
            e.printStackTrace();
        }

        KaerNetclass.GetInstance().Uninit();
    }
}
