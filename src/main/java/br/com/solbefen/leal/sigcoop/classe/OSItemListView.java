/*
 * Row model for a list of service orders, filled by one of two constructors and read back through
 * getters. The first constructor composes the display label from the order code and year. The
 * second takes a ready-made label and instead fills the user, requester, value and vehicle fields.
 * No field is validated.
 */
package br.com.solbefen.leal.sigcoop.classe;

public class OSItemListView {
    /**
     * Label shown for the row; it is kept separately from CdOS and NumAno.
     */
    private String txtCdOS ;
    private String CdOS ;
    /**
     * Has no setter; only the first constructor assigns it.
     */
    private Integer NumAno ;
    private String txtUsuario ;
    private String txtSolicitante ;
    private String NmOrigem ;
    private String NmDestino ;
    private String txtComplOS ;
    private String txtValor ;
    private String HrDespacho ;
    private String CdVTR ;

    public OSItemListView(String cdOS, Integer numAno, String nmOrigem, String nmDestino, String txtComplOS, String hrDespacho){
        // For example, cdOS "15" and numAno 7 give "O.S.: 15/7"; a null numAno or cdOS is written
        // into the label as the text "null".
        this.txtCdOS = "O.S.: " +cdOS + "/" + numAno ;
        this.CdOS = cdOS ;
        this.NumAno = numAno ;
        this.NmOrigem = nmOrigem ;
        this.NmDestino = nmDestino ;
        this.HrDespacho = hrDespacho ;
        this.txtComplOS = txtComplOS ;
    }

    /**
     * Leaves CdOS and NumAno null, so getCdOS and getNumAno return null for rows built this way.
     */
    public OSItemListView(String txtCdOS, String txtUsuario, String txtSolicitante, String nmOrigem, String nmDestino, String txtComplOS ,String hrDespacho, String txtValor, String CdVTR)
    {
        this.txtCdOS = txtCdOS ;
        this.txtUsuario = txtUsuario ;
        this.txtSolicitante = txtSolicitante ;
        this.NmOrigem = nmOrigem ;
        this.NmDestino = nmDestino ;
        this.txtComplOS = txtComplOS ;
        this.HrDespacho = hrDespacho ;
        this.txtValor = txtValor ;
        this.CdVTR = CdVTR ;
    }

    /**
     * All fields stay null until the setters are called.
     */
    public OSItemListView() { }

    public String getTxtCdOS() {
        return txtCdOS;
    }

    /**
     * Changes only the label; CdOS and NumAno keep their values, so the label and the code can
     * disagree.
     */
    public void setTxtCdOS(String txtCdOS) {
        this.txtCdOS = txtCdOS;
    }

    public String getTxtUsuario() {
        return txtUsuario;
    }

    public void setTxtUsuario(String txtUsuario) {
        this.txtUsuario = txtUsuario;
    }

    public String getNmOrigem() {
        return NmOrigem;
    }

    public void setNmOrigem(String nmOrigem) {
        NmOrigem = nmOrigem;
    }

    public String getTxtComplOS() {
        return txtComplOS;
    }

    public void setTxtComplOS(String txtComplOS) {
        this.txtComplOS = txtComplOS;
    }

    public String getHrDespacho() {
        return HrDespacho;
    }

    public void setHrDespacho(String hrDespacho) {
        HrDespacho = hrDespacho;
    }

    public String getTxtValor() {
        return txtValor;
    }

    public void setTxtValor(String txtValor) {
        this.txtValor = txtValor;
    }

    public String getTxtSolicitante() {
        return txtSolicitante;
    }

    public void setTxtSolicitante(String txtSolicitante) {
        this.txtSolicitante = txtSolicitante;
    }

    public String getNmDestino() {
        return NmDestino;
    }

    public void setNmDestino(String nmDestino) {
        NmDestino = nmDestino;
    }

    public String getCdVTR() {
        return CdVTR;
    }

    public void setCdVTR(String cdVTR) {
        CdVTR = cdVTR;
    }

    public String getCdOS() {
        return CdOS;
    }

    public void setCdOS(String cdOS) {
        CdOS = cdOS;
    }

    public Integer getNumAno() {
        return NumAno;
    }


}
