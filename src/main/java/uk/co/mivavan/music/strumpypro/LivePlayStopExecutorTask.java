/*
 * Callable for an executor that asks the remote host to stop playback through LivePlayUtils, using
 * only the host and port from the first LivePlayParams. Any exception is stored in a
 * LivePlayNativeResponse and returned instead of being thrown, and a response left by an earlier
 * call on the same task is reused.
 */
package uk.co.mivavan.music.strumpypro;

import android.content.Context;

import java.util.concurrent.Callable;

public class LivePlayStopExecutorTask implements Callable<LivePlayNativeResponse> {
    private Context context=null;
    private String alertTitle=null;
    LivePlayParams input;
    LivePlayNativeResponse lpResponse=null;

    public LivePlayStopExecutorTask(LivePlayParams... params){
        input=params[0]; // First and only item
        context=input.getContext();
        alertTitle=input.getAlertTitle();
    }

    public LivePlayNativeResponse call() {
        try{
            lpResponse=LivePlayUtils.sendRemoteHostStopRequest(input.getHostAddress(),""+input.getPort());
        }
        catch(Exception e){
            if(lpResponse==null){
                lpResponse=new LivePlayNativeResponse();
            }
            lpResponse.setException(e);
        }

        return lpResponse;
    }
}
