/*
 * Holds the result returned by the live-play tasks: the server's message and numeric response, or
 * the exception raised while contacting the host. Fields left unset stay null, or 0 for the
 * response code.
 */
package uk.co.mivavan.music.strumpypro;

public class LivePlayNativeResponse {
    private Exception e;
    private String serverMessage=null;
    private int serverResponse;


    public Exception getException() {
        return e;
    }

    public String getServerMessage() {
        return serverMessage;
    }

    public int getServerResponse() {
        return serverResponse;
    }

    public void setException(Exception e) {
        this.e = e;
    }

    public void setServerMessage(String serverMessage) {
        this.serverMessage = serverMessage;
    }

    public void setServerResponse(int serverResponse) {
        this.serverResponse = serverResponse;
    }

}
