/*
 * Bundles the host address, port, MIDI file, context and alert title for the live-play tasks.
 * Host, port and file are fixed at construction, while the context and title can be replaced
 * later. The tasks copy the context and title in their constructors, so a later change does not
 * reach a task that has already been built.
 */
package uk.co.mivavan.music.strumpypro;

import android.content.Context;

import java.io.File;

public class LivePlayParams {
    private String hostAddress;
    private int port;
    private File midiFile;
    private Context context;

    public String getAlertTitle() {
        return alertTitle;
    }

    private String alertTitle;


    public LivePlayParams(String hostAddress,int port, File midiFile,Context context,String alertTitle){
        this.hostAddress=hostAddress;
        this.port=port;
        this.midiFile=midiFile;
        this.context=context;
        this.alertTitle=alertTitle;
    }

    public String getHostAddress(){
        return hostAddress;
    }

    public int getPort() {
        return port;
    }

    public File getMidiFile() {
        return midiFile;
    }

    public Context getContext() {
        return context;
    }

    public void setAlertTitle(String alertTitle) {
        this.alertTitle = alertTitle;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
