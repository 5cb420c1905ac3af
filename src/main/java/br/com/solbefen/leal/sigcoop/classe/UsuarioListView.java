/*
 * Row model for a user list: one constructor fills all four fields as given, and each field has a
 * plain getter and setter. The third constructor argument, nCentroCusto, is stored as
 * TxtCentroCusto. No value is checked or converted.
 */
package br.com.solbefen.leal.sigcoop.classe;

public class UsuarioListView {
    private String NmUsuario ;
    private String TxtSenha ;
    private String TxtCentroCusto ;
    private String IndGestor ;

    public UsuarioListView(String NmUsuario, String TxtSenha, String nCentroCusto, String Gestor)
    {
        this.NmUsuario = NmUsuario ;
        this.TxtSenha = TxtSenha ;
        this.TxtCentroCusto = nCentroCusto ;
        this.IndGestor = Gestor ;
    }

    public String getNmUsuario() {
        return NmUsuario;
    }

    public void setNmUsuario(String nmUsuario) {
        NmUsuario = nmUsuario;
    }

    public String getTxtSenha() {
        return TxtSenha;
    }

    public void setTxtSenha(String txtSenha) {
        TxtSenha = txtSenha;
    }

    public String getIndGestor() {
        return IndGestor;
    }

    public void setIndGestor(String indGestor) {
        IndGestor = indGestor;
    }

    public String getTxtCentroCusto() {
        return TxtCentroCusto;
    }

    public void setTxtCentroCusto(String txtCentroCusto) {
        TxtCentroCusto = txtCentroCusto;
    }
}
