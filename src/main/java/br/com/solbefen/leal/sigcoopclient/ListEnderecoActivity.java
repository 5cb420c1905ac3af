/*
 * Lists the stored service orders as addresses, loading them through OrdemServicoDAO.getAll into
 * an EnderecoAdapter each time the screen resumes. Tapping a row saves that row's OrdemServicoVO
 * in vo and opens a dialog whose buttons read it. Selecionar returns the order's id to the calling
 * activity and closes, Cancelar only plays the key sound, and Excluir deletes the record and
 * reloads the list.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import br.com.solbefen.leal.sigcoop.adapters.EnderecoAdapter;
import br.com.solbefen.leal.sigcoop.dao.OrdemServicoDAO;
import br.com.solbefen.leal.sigcoop.vo.OrdemServicoVO;

public class ListEnderecoActivity extends AppCompatActivity {
	private MediaPlayer soundTeclado;
	private ListView mListViewOS;
	/**
	 * Row tapped most recently; it is set before the dialog is built and read later by the
	 * Selecionar and Excluir handlers, so a new tap replaces it.
	 */
	private OrdemServicoVO vo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lista);

		// Esconde o teclado ao abrir a activity
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Mostrar botão voltar na action bar
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_USE_LOGO
					| ActionBar.DISPLAY_SHOW_TITLE);
		}

		// Audio em cada toque de botão
		this.soundTeclado = MediaPlayer.create( this, R.raw.teclado );
		mListViewOS = (ListView) findViewById(R.id.listViewPadrao);
		mListViewOS.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				soundTeclado.start();
				final ListEnderecoActivity oAc = ListEnderecoActivity.this;

				// Guarda item selecionado na lista
				oAc.vo = (OrdemServicoVO) parent.getAdapter().getItem(position);
				
				// For example, a row with street Rua A, district Centro and city X shows the
				// heading, a blank line and then "Rua A, Centro, X".
				String texto = "Escolha a opção para o endereço:"
						+ "\n\n"
						+ oAc.vo.getTxtLogradouro()
						+ ", " + oAc.vo.getTxtBairro() + ", "
						+ oAc.vo.getTxtMunicipio();

				final AlertDialog.Builder alt = new AlertDialog.Builder(
						new ContextThemeWrapper(oAc, R.style.dialogStyle));
				alt.setIcon(android.R.drawable.ic_dialog_alert);
				alt.setTitle("Atenção");
				alt.setMessage(texto);
				alt.setPositiveButton("Selecionar",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								soundTeclado.start();
								// Retorna item selecionado para a activity chamadora
								oAc.setResult(RESULT_OK, new Intent()
										.putExtra("id",
												oAc.vo.getId()));
								oAc.finish();
							}
						});
				alt.setNeutralButton("Cancelar",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								soundTeclado.start();
							}
						});
				alt.setNegativeButton("Excluir",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								soundTeclado.start();
								try {
									OrdemServicoDAO dao = new OrdemServicoDAO(getBaseContext());
									// The record is deleted only if it is still found by its id,
									// and the list is then rebuilt so the row disappears; any
									// exception is swallowed and the list stays as it was.
									if (dao.getById(oAc.vo.getId()) != null) {
										dao.delete(oAc.vo);
										CarregarList();
									}
								} catch (Exception e) {
								}
							}
						});
				alt.show();

			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Carrega a lista
		CarregarList();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			soundTeclado.start();
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a fresh DAO and a new adapter over every record on each call; if anything throws, the
	 * previous adapter stays in place.
	 */
	private void CarregarList() {
		try {
			OrdemServicoDAO dao = new OrdemServicoDAO(getBaseContext());
			mListViewOS.setAdapter(new EnderecoAdapter(getBaseContext(), dao.getAll()));
			mListViewOS.setDivider(new ColorDrawable(ContextCompat.getColor(getBaseContext(),
                    R.color.gray91)));
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		// The key sound player is freed here, so no handler may start it after this point.
		soundTeclado.release();
		super.onDestroy();
	}
}
