package br.com.solbefen.leal.sigcoop.vo;

/* Classe Value Object para
 * chat
 * 
 * Métodos agregados: getters and setters
 */

public class ChatVO {

    /**
     * Both identifiers are Strings, so numeric codes must be converted by the caller.
     */
    private String CdChat;
    private String CdOS;

    
   /***************************/
  /* getters and setters     */
 /***************************/
    public String getCdChat() {
        return CdChat;
    }

    public void setCdChat(String cdChat) {
        CdChat = cdChat;
    }

    public String getCdOS() {
        return CdOS;
    }

    public void setCdOS(String cdOS) {
        CdOS = cdOS;
    }
    
}
