/*
 * Callable for an executor that sends a MIDI file play request to a remote host through
 * LivePlayUtils. The constructor copies its inputs from the first LivePlayParams. call turns any
 * thrown exception into a LivePlayNativeResponse holding it, so callers check getException instead
 * of catching.
 */
package uk.co.mivavan.music.strumpypro;

import android.content.Context;

import java.util.concurrent.Callable;

public class LivePlayExecutorTask implements Callable<LivePlayNativeResponse> {
    private Context context=null;
    private String alertTitle=null;
    LivePlayParams input;
    LivePlayNativeResponse lpResponse=null;

    public LivePlayExecutorTask(LivePlayParams... params){
        // At least one params entry is required, otherwise this throws; any extra entries are
        // ignored.
        input=params[0]; // First and only item
        context=input.getContext();
        alertTitle=input.getAlertTitle();
    }

    public LivePlayNativeResponse call() {
        try{
            lpResponse=LivePlayUtils.sendRemoteHostPlayRequest(input.getHostAddress(),""+input.getPort(),input.getMidiFile());
        }
        catch(Exception e){
            // If an earlier call on the same task left a response, the exception is attached to
            // that one.
            if(lpResponse==null){
                lpResponse=new LivePlayNativeResponse();
            }
            lpResponse.setException(e);
        }

        return lpResponse;
    }
}
