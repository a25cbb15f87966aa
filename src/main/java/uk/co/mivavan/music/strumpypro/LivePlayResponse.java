/*
 * Result holder carrying only an exception, null until setException is called.
 */
package uk.co.mivavan.music.strumpypro;

public class LivePlayResponse {
    private Exception e;

    public LivePlayResponse(){

    }

    public Exception getException() {
        return e;
    }

    public void setException(Exception e) {
        this.e = e;
    }
}
