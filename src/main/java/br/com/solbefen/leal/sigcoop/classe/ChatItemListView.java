/*
 * Holds the data for one chat row: the user text, the message text and an int iconeDir. Values are
 * set through the constructor or the setters and read back by the getters, with no logic of its
 * own.
 */
package br.com.solbefen.leal.sigcoop.classe;

public class ChatItemListView {

	private int iconeDir;
	private String TxUsuario;
	private String TxtMensagem;

	public ChatItemListView() {
	}

	public ChatItemListView(String txUsuario,String txtMensagem,int iconeDir) {
		this.TxUsuario = txUsuario;
		this.TxtMensagem = txtMensagem;
		this.iconeDir = iconeDir;
	}

	public int getIconeDir() {
		return iconeDir;
	}

	public void setIconeDir(int iconeDir) {
		this.iconeDir = iconeDir;
	}

	public String getTxUsuario() {
		return TxUsuario;
	}

	public void setTxUsuario(String txUsuario) {
		this.TxUsuario = txUsuario;
	}

	public String getTxtMensagem() {
		return TxtMensagem;
	}

	public void setTxtMensagem(String txtMensagem) {
		this.TxtMensagem = txtMensagem;
	}

}
