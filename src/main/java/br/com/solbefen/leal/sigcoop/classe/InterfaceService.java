/*
 * Keeps one process-wide instance: getInstance returns null before setInstance or after
 * cleanInstance, and repeated setInstance calls keep the existing instance.
 */
package br.com.solbefen.leal.sigcoop.classe;

public class InterfaceService {
    private static InterfaceService mInstance = null ;

    private InterfaceService(){}

    public static InterfaceService getInstance(){
        return mInstance ;
    }

    public static void setInstance(){
        if (mInstance == null)
        {
            mInstance = new InterfaceService() ;
        }
    }

    public static void cleanInstance(){
        mInstance = null ;
    }
}
