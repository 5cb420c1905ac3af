/*
 * Runs the app's main menu: each button opens a feature screen and finishes this one. The
 * authorization button first checks that a contract login exists and that the user is a contract
 * manager. The login state comes from the shared preferences file, read in onCreate and again in
 * onResume, so the checks see the latest stored values. Back and the action-bar home item both go
 * to the origin map screen. The exit menu item asks for confirmation, stores "N" under "tela",
 * cancels the chat notification and finishes.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;

@SuppressLint("NewApi")
public class MenuMainActivity extends AppCompatActivity {


	private static final String PREFS_PRIVATE = "SIGCOOPGPS";
	private SharedPreferences prefs;
	private static final int RETORNO_END = 1;
    private String mCdEmpresa;
    private String mIndGestor;
    private Boolean	mValidoTelefone;
    
	/**
	 * Id passed to NotificationManager.cancel on exit; it must equal the id the notification was
	 * posted with for the cancel to remove it.
	 */
	private static final int NOTIFICATION_CHAT_ID = 1000;
	private static NotificationManager mNotificationManager;

	private MediaPlayer soundTeclado;

	@SuppressLint({"NewApi", "InlinedApi"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_main);
		getWindow().setSoftInputMode( LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		
		prefs = getSharedPreferences(PREFS_PRIVATE, MODE_PRIVATE);
		mCdEmpresa	= prefs.getString("empresa","-1");
		// Missing keys fall back to "-1" (no contract login), "N" (no manager right) and false.
		mIndGestor	= prefs.getString("ind_gestor","N");
		mValidoTelefone	= prefs.getBoolean("valida_telefone",false);

        ActionBar ab = getSupportActionBar();
        if (ab!=null) {
            // Home-as-up makes the action-bar icon deliver android.R.id.home, which
            // onOptionsItemSelected routes to Partida.
            ab.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO|ActionBar.DISPLAY_SHOW_TITLE|ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_HOME);
        }

		soundTeclado = MediaPlayer.create(this, R.raw.teclado);

		findViewById(R.id.BtnMainCadastro).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				soundTeclado.start();
				Intent it = new Intent(MenuMainActivity.this,ClienteActivity.class);
				startActivity(it);
				// The "tela" key is set to "M" when the registration screen opens from here, and
				// ExitApp sets it to "N". apply() writes in the background, so the click is not
				// blocked.
				SharedPreferences.Editor editor = prefs.edit();
	    		editor.putString("tela", "M");
	    		editor.apply();
				finish();
			}
		});

		
		findViewById(R.id.BtnMainContrato).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				soundTeclado.start();
				Intent it = new Intent(MenuMainActivity.this,EmpresaActivity.class);
				startActivity(it);
				finish();
			}
		});

		
		findViewById(R.id.BtnMainAutorizacao).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				soundTeclado.start();
				if (mCdEmpresa.equals("-1")) {
					Builder	alt;
					alt = new AlertDialog.Builder(new ContextThemeWrapper(MenuMainActivity.this,R.style.dialogStyle));
					alt.setIcon(android.R.drawable.ic_dialog_alert);
					alt.setTitle("Atenção");
					alt.setPositiveButton("Login", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							soundTeclado.start();
							Intent it = new Intent(MenuMainActivity.this,EmpresaActivity.class);
							startActivity(it);
							finish();
						}
					});
					alt.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							soundTeclado.start();
						}
					});
					alt.setMessage("Para acessar a autorização é preciso fazer login no Contrato.");
					alt.show();
				}
				else {
					// Only the exact value "N" blocks; any other stored value lets the user reach
					// the authorization screen.
					if (mIndGestor.equals("N")) {
						Builder	alt;
						alt = new AlertDialog.Builder(new ContextThemeWrapper(MenuMainActivity.this,R.style.dialogStyle));
						alt.setIcon(android.R.drawable.ic_dialog_alert);
						alt.setTitle("Atenção");
						alt.setNeutralButton("Fechar", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								soundTeclado.start();
							}
						});
						alt.setMessage("Usuário não tem direito de gestor do contrato.");
						alt.show();
					}
					else {
						Intent it = new Intent(MenuMainActivity.this,AutorizacaoUsuarioActivity.class);
						startActivity(it);
						finish();
					}
				}
			}
		});

		
		findViewById(R.id.BtnMainCartao).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				soundTeclado.start();
				Intent it = new Intent(MenuMainActivity.this,CartaoCreditoActivity.class);
				it.putExtra("CdCobranca", "1");
				it.putExtra("CdResp", "0");
				startActivity(it);
				finish();
			}
		});

		
		findViewById(R.id.BtnMainConsulta).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				soundTeclado.start();
				Intent it = new Intent(MenuMainActivity.this,MenuConsultaActivity.class);
				startActivity(it);
				finish();
			}
		});

		findViewById(R.id.BtnMainProgramada).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				soundTeclado.start();
				Intent it = new Intent(MenuMainActivity.this,ListOSProgramadaActivity.class);
				startActivity(it);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		Partida();
	}

	@Override
	protected void onDestroy() {
		soundTeclado.release();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the three values so that anything stored while this activity was paused is seen
		// by the click handlers, which read these fields at click time.
		SharedPreferences prefs = getSharedPreferences(PREFS_PRIVATE, MODE_PRIVATE);
		mCdEmpresa	= prefs.getString("empresa","-1");
		mIndGestor	= prefs.getString("ind_gestor","N");
		mValidoTelefone	= prefs.getBoolean("valida_telefone",false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_login, menu);
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other item is passed to the superclass and its answer is
        // returned.
        boolean ret = true;

        switch (item.getItemId()) {
        case android.R.id.home:
        	Partida();
        	break;
        case R.id.menuExit:
        	ExitApp();
        	break;
		default:
			ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }


    private void Partida() {
        Intent it = new Intent(MenuMainActivity.this,MapaOrigemActivity.class);
        startActivity(it);
    	finish();
	}

    private void ExitApp() {
        Builder	alt;
        alt = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.dialogStyle));
        alt.setIcon(android.R.drawable.ic_dialog_alert);
        alt.setTitle("Atenção");
        alt.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(
                    DialogInterface dialog,int which) {
        		soundTeclado.start();
				SharedPreferences.Editor editor = prefs.edit();
        		editor.putString("tela", "N");
        		editor.apply();
        		// The notification manager is static and is checked for null before use. Any
        		// exception from cancel is swallowed so the activity still finishes.
        		if (mNotificationManager!=null) {
					try {
		                mNotificationManager.cancel(NOTIFICATION_CHAT_ID);
                    } catch (Exception e) {}
				}
        		finish();
            }
        });
        alt.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(
                    DialogInterface dialog,int which) {
        		soundTeclado.start();

            }
        });
        alt.setMessage("Confirma a saida?");
        alt.show();
	}
}
