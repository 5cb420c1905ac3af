/*
 * Offers the consultation menu: voucher lists for the current and previous month, a user
 * authorization list, service-order lists for the current and previous month, and a way back to
 * the main menu. The two voucher buttons and the authorization button are gated on the stored
 * company code. Without it, a dialog offers to open the contract login screen instead. The
 * authorization list is opened for a result, and onActivityResult strips labels from the returned
 * fields and forwards them to the user authorization screen. Cancel and back both open the main
 * menu explicitly.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;

@SuppressLint("NewApi")
public class MenuConsultaActivity extends Activity {

	private static final String PREFS_PRIVATE = "SIGCOOPGPS";
	/**
	 * Request code that marks results coming from the user authorization list; onActivityResult
	 * acts only when it matches and the result is RESULT_OK.
	 */
	private static final int RETORNO_AU = 2;
	private String mCdEmpresa;
	private Button mBtnMenuAutorizacao;
	private MediaPlayer soundTeclado;

	@Override
	@SuppressLint({ "NewApi", "InlinedApi" }) 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_consulta);
		getWindow().setSoftInputMode( LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 

		SharedPreferences prefs = getSharedPreferences(PREFS_PRIVATE, MODE_PRIVATE);
		// "-1" means no contract login; every guarded button compares against this same value.
		// Read once in onCreate, so a login made elsewhere is seen only when this screen is
		// created again.
		mCdEmpresa	= prefs.getString("empresa","-1");
		soundTeclado = MediaPlayer.create(this, R.raw.teclado);
		
		findViewById(R.id.BtnMenuVoucherMesAtual).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				soundTeclado.start();
				if (mCdEmpresa.equals("-1")) {
					Builder	alt;
					// The dialog is themed through a ContextThemeWrapper with the app's dialog
					// style. Login opens the contract screen and closes this menu, while Fechar
					// only plays the click and leaves the menu open.
					alt = new AlertDialog.Builder(new ContextThemeWrapper(MenuConsultaActivity.this,R.style.dialogStyle));
					alt.setIcon(android.R.drawable.ic_dialog_alert);
					alt.setTitle("Atenção");
					alt.setPositiveButton("Login", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							soundTeclado.start();
							Intent it = new Intent(MenuConsultaActivity.this,EmpresaActivity.class);
							startActivity(it);
							finish();
						}
					});
					alt.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							soundTeclado.start();
						}
					});
					alt.setMessage("Para acessar a consulta é preciso fazer login no Contrato.");
					alt.show();
				}
				else {
					Intent it = new Intent(MenuConsultaActivity.this,ListVoucherMesAtualActivity.class);
					startActivity(it);
					finish();
				}
			}
		});
		
		
		findViewById(R.id.BtnMenuVoucherMesAnterior).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				soundTeclado.start();
				if (mCdEmpresa.equals("-1")) {
					Builder	alt;
					alt = new AlertDialog.Builder(new ContextThemeWrapper(MenuConsultaActivity.this,R.style.dialogStyle));
					alt.setIcon(android.R.drawable.ic_dialog_alert);
					alt.setTitle("Atenção");
					alt.setPositiveButton("Login", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							soundTeclado.start();
							Intent it = new Intent(MenuConsultaActivity.this,EmpresaActivity.class);
							startActivity(it);
							finish();
						}
					});
					alt.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							soundTeclado.start();
						}
					});
					alt.setMessage("Para acessar a consulta é preciso fazer login no Contrato.");
					alt.show();
				}
				else {
					Intent it = new Intent(MenuConsultaActivity.this,ListVoucherMesAnteriorActivity.class);
					startActivity(it);
					finish();
				}
			}
		});
		
		
		mBtnMenuAutorizacao = (Button) findViewById(R.id.BtnMenuAutorizacao);
		mBtnMenuAutorizacao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				soundTeclado.start();
				if (mCdEmpresa.equals("-1")) {
					Builder	alt;
					alt = new AlertDialog.Builder(new ContextThemeWrapper(MenuConsultaActivity.this,R.style.dialogStyle));
					alt.setIcon(android.R.drawable.ic_dialog_alert);
					alt.setTitle("Atenção");
					alt.setPositiveButton("Login", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							soundTeclado.start();
							Intent it = new Intent(MenuConsultaActivity.this,EmpresaActivity.class);
							startActivity(it);
							finish();
						}
					});
					alt.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							soundTeclado.start();
						}
					});
					alt.setMessage("Para acessar a consulta é preciso fazer login no Contrato.");
					alt.show();
				}
				else {
					// Unlike the other buttons, this one does not finish the menu, because the
					// activity must still exist to receive the chosen user in onActivityResult.
					startActivityForResult(new Intent(MenuConsultaActivity.this,ListUsuarioAutorizacaoActivity.class),RETORNO_AU);
				}
			}
		});
		
		
		// The service-order lists are not gated on the company code, so they open even when it is
		// "-1".
		findViewById(R.id.BtnMenuOSAtual).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				soundTeclado.start();
				Intent it = new Intent(MenuConsultaActivity.this,ListOSMesAtualActivity.class);
				startActivity(it);
				finish();
			}
		});

		
		findViewById(R.id.BtnMenuOSAnterior).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				soundTeclado.start();
				Intent it = new Intent(MenuConsultaActivity.this,ListOSMesAnteriorActivity.class);
				startActivity(it);
				finish();
			}
		});

		
		findViewById(R.id.BtnMenuCancelar).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				soundTeclado.start();
				MenuPrincipal();
			}
		});
	}

	@Override
	public void onBackPressed() {
		MenuPrincipal();
	}

	@Override
	protected void onDestroy() {
		soundTeclado.release();
		super.onDestroy();
	}

	/**
	 * Starts the main menu explicitly and finishes. MenuMainActivity finishes itself when it opens
	 * this menu, so it is not waiting underneath on the back stack.
	 */
	private void MenuPrincipal() {
		Intent it = new Intent(MenuConsultaActivity.this,MenuMainActivity.class);
		startActivity(it);
		finish();
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Any other request code, or a cancelled result, is ignored apart from the base call.
		if (RETORNO_AU==requestCode && resultCode == RESULT_OK)
		{
			// If an extra is missing, getStringExtra returns null and the indexOf call throws. The
			// catch below swallows it, and the menu stays open without navigating.
			try {
				String	NmUsuario 		= data.getStringExtra("NmUsuario");
				String	TxtSenha 		= data.getStringExtra("TxtSenha");
				String	TxtCentroCusto 	= data.getStringExtra("TxtCentroCusto");
				String	IndGestor 		= data.getStringExtra("IndGestor");
				// Each value comes as "label: value"; keep only the part after ": "
				int pos = NmUsuario.indexOf(":") + 2;
				// Example: "Nome: ABC" gives indexOf 4, so pos is 6 and the substring is "ABC".
				// With no colon, indexOf is -1 and pos is 1, so only the first character is
				// dropped.
				NmUsuario   = NmUsuario.substring(pos,NmUsuario.length());
				pos = TxtSenha.indexOf(":") + 2;
				TxtSenha    = TxtSenha.substring(pos, TxtSenha.length());
				pos = TxtCentroCusto.indexOf(":") + 2;
				TxtCentroCusto  = TxtCentroCusto.substring(pos, TxtCentroCusto.length());
				pos = IndGestor.indexOf(":") + 2;
				IndGestor   = IndGestor.substring(pos, IndGestor.length());
				
				// The stripped values go on under the same extra keys, and this menu finishes once
				// the authorization screen is started.
				Intent it = new Intent(this,AutorizacaoUsuarioActivity.class);
				it.putExtra("NmUsuario", NmUsuario);
				it.putExtra("TxtSenha", TxtSenha);
			    it.putExtra("TxtCentroCusto", TxtCentroCusto);
			    it.putExtra("IndGestor", IndGestor);
	    		startActivity(it);
				finish();
			}
			catch (Exception e) {
			}
		}
		
	}

}
