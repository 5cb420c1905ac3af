/*
 * Shows a message thread for the record whose keys "cdos" and "num_ano" are read from shared
 * preferences, reloads it every 10 seconds, and lets the user send typed or dictated text.
 * onCreate wires the buttons, calls ChatList once and schedules a self-reposting runnable.
 * ChatList starts ChatTask, whose onPostExecute rebuilds the list adapter from the returned JSON
 * array. EnviarChat validates the input and starts GravarTask, which clears the field and calls
 * ChatList on success. The two task fields act as busy flags: ChatList skips while either task is
 * set, and EnviarChat skips while a send is pending.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solbefen.leal.sigcoop.adapters.ChatAdapte;
import br.com.solbefen.leal.sigcoop.classe.Chat;
import br.com.solbefen.leal.sigcoop.classe.ChatItemListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ChatActivity extends AppCompatActivity {
	/**
	 * Preferences file holding "cdos" and "num_ano"; each defaults to "-1", which both background
	 * tasks treat as no record and answer with false.
	 */
	private static final String PREFS_PRIVATE = "SIGCOOPGPS";
	
	private String mCdOS;
	private String mNumAno;
	/**
	 * Non-null from just before a send starts until its onPostExecute or onCancelled, so it blocks
	 * new sends and also new refreshes.
	 */
	private GravarTask mAuthTask = null;
	/**
	 * Non-null while a load runs, so timer ticks that arrive during a slow load are dropped
	 * instead of stacking tasks.
	 */
	private ChatTask mChatTask = null;
	/**
	 * Written by ChatTask.doInBackground on a worker thread and read by its onPostExecute on the
	 * UI thread.
	 */
	private JSONArray mVetChat;
	 
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;
	private ListView mListMsgView;
	private EditText mTxtChatView;
	/**
	 * Snapshot of the input taken on the UI thread in EnviarChat; GravarTask reads this string,
	 * not the EditText, from its worker thread.
	 */
	private String   mTxtChat;
	/**
	 * Taken from the launching intent's "IndSentido" extra and passed unchanged to GravarChat; it
	 * stays null if the intent lacks it.
	 */
	private String mIndSentido;
	private MenuItem refreshMenuItem;
	
	private Runnable runnable;
	private final Handler handler = new Handler();
	private MediaPlayer soundTeclado;

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try
		{
			// When data is null, as after a dismissed recognizer, this call throws and the empty
			// catch leaves the field unchanged.
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if(matches!=null)
			{
				String texto = null;
				// only the first recognition result is used
				for (String s : matches) 
				{
			        texto = s.trim();
			        break;
			    }
				mTxtChatView.setText(texto);
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		SharedPreferences prefs = getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
		setContentView(R.layout.activity_chat);
		ActionBar oAtionBar = getSupportActionBar(); 
		if(oAtionBar!=null)
		{
			oAtionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP);
		}
		// One player serves as the click sound for every button and the dialog; onDestroy releases
		// it.
		this.soundTeclado = MediaPlayer.create(ChatActivity.this, R.raw.teclado);
		mCdOS   = prefs.getString("cdos","-1");
		mNumAno = prefs.getString("num_ano","-1");
		mListMsgView = (ListView) findViewById(R.id.listChatPadrao);
		ImageButton mBtnVoice = (ImageButton) findViewById(R.id.BtnVoice);
		mBtnVoice.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view) 
			{
				try
				{
					// Both calls share one try, so an IllegalStateException from start also skips
					// launching the recognizer.
					soundTeclado.start();
					startVoiceRecognitionActivity();
				}
				catch(IllegalStateException e)
				{
					
				}
				
			}
        	
        });

		mTxtChatView      = (EditText) findViewById(R.id.txtMsgChat);
		mLoginStatusView = findViewById(R.id.ProgStatus);
		mLoginStatusMessageView = (TextView) findViewById(R.id.TxtStatusMessage);

		Intent it = getIntent();
		if (it != null) 
		{
			mIndSentido = it.getStringExtra("IndSentido"); 
		}
		
		findViewById(R.id.BtnEnviarChat).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				soundTeclado.start();
				EnviarChat();
			}
		});
		
		// The first load runs at once; the timer's first tick comes 10000 ms later.
		ChatList();
		
		// refresh the chat every 10 seconds
		runnable = new Runnable() 
		{
			@Override
			public void run() 
			{
				ChatList();
				handler.postDelayed(this, 10000);
			}
		};
	    handler.postDelayed(runnable, 10000);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
	protected void onDestroy()
	{
		handler.removeCallbacks(runnable);
		soundTeclado.release();
		super.onDestroy();
	}
	/**
	 * Back is swallowed, so the action bar home item is the in-app way to leave.
	 */
	@Override
	public void onBackPressed() 
	{
		
	}

	@Override 
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.main_chat, menu); 
		refreshMenuItem = menu.findItem(R.id.action_refresh);
		// The item stays hidden, yet ChatTask still swaps its action view during each load.
		refreshMenuItem.setVisible(false);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
            case android.R.id.home: 
            	soundTeclado.start();
            	handler.removeCallbacks(runnable);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
	}


	 
	private void startVoiceRecognitionActivity()
	{
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Reconhecimento de voz.");
		// onActivityResult does not check this code; it reads any result it receives.
		int REQUEST_CODE = 1100;
		startActivityForResult(intent, REQUEST_CODE); 
	}


	private void EnviarChat() 
	{
		 

		// A pending send makes further taps no-ops, so the same text is not posted twice.
		if (mAuthTask != null) 
		{
			return;
		}
		
		try
		{
			// If this first check fails the method returns silently; the inner check's toast shows
			// only when connectivity drops between the two calls.
			if (ValidaConnection())
			{
				// reset errors
				mTxtChatView.setError(null);
		
				// store the message at the time of the send attempt
				mTxtChat  = mTxtChatView.getText().toString();
				 
		
				boolean cancel = false;
				View focusView = null;
		
				// Check for a non-empty message.
				if (TextUtils.isEmpty(mTxtChat)) 
				{
					mTxtChatView.setError(getString(R.string.error_field_required));
					focusView = mTxtChatView;
					cancel = true;
				}
		
		 
				
		
				if (cancel) 
				{
					// There was an error; don't send and focus the field
					// with the error.
					focusView.requestFocus();
				} 
				else 
				{
		
					
					if (ValidaConnection()) 
					{
						// Kick off a background task to send the message.
						Toast.makeText(this,R.string.enviando_chat, Toast.LENGTH_SHORT).show();
						
						// Assigned before execution so a second tap hits the early return above.
						mAuthTask = new GravarTask();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
						{
							// The thread pool lets a send run alongside a ChatTask already in
							// flight instead of queueing behind it on the serial executor.
							mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} 
						else 
						{
							mAuthTask.execute((Void) null);
						}
						 
					} 
					else 
					{
						Toast.makeText(this, "Perda de sinal de internet.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}	
		catch(Exception e)
		{
			
		}
	}
 
	/**
	 * Recupera o chat
	 */
	private void ChatList() 
	{
	 

		// Skipping while a send runs avoids loading before the new message is stored; GravarTask
		// triggers its own reload afterwards.
		if (mChatTask != null || mAuthTask != null) 
		{
			return;
		}
		
		try
		{
			if (ValidaConnection()) 
			{
		    	// The spinner replaces the list only on the first load (no adapter) or when the
		    	// list is empty, so timed refreshes of a filled list don't blank it.
		    	if(mListMsgView.getAdapter()!=null)
		    	{
		    		if(mListMsgView.getAdapter().getCount()==0)
		    		{
		    			mLoginStatusMessageView.setText(R.string.carregando_chat);
		    			showProgress(true);
		    		}
		    	}
		    	else
		    	{
		    		mLoginStatusMessageView.setText(R.string.carregando_chat);
		    		showProgress(true);
		    	}
		    	mChatTask = new ChatTask();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				{
					mChatTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} 
				else 
				{
					mChatTask.execute((Void) null);
				}			}
			else
			{
				Toast.makeText(this, "Perda de sinal de internet.", Toast.LENGTH_SHORT).show();
		    	
			}
		}
		catch(Exception e)
		{
			
		}
 	}

	/**
	 * Shows the progress UI and hides the chat list.
	 */
	private void showProgress(final boolean show) 
	{
		mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
		mListMsgView.setVisibility(show ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Returns true on the first network reporting CONNECTED; false when none does or the system
	 * call throws.
	 */
	private boolean ValidaConnection() 
	{
		try
		{
			ConnectivityManager conn = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
			// From Lollipop on, networks are walked via getAllNetworks; older releases use
			// getAllNetworkInfo.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				Network[] mNetworks = conn.getAllNetworks(); 
				for(Network mNetwork : mNetworks)
				{
					NetworkInfo networkInfo = conn.getNetworkInfo(mNetwork);
					if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED))
					{
						return true;
					}
				}
				return false;
			} 
			else 
			{ 
				NetworkInfo[] info = conn.getAllNetworkInfo();
				if (info != null) 
				{
					for (NetworkInfo anInfo : info) 
					{
						if (anInfo.getState() == NetworkInfo.State.CONNECTED) 
						{
							return true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			 
		}
		return false;
	}

	private class ChatTask extends AsyncTask<Void, Void, Boolean> 
	{

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			if(refreshMenuItem!=null)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				{
					// During the load the refresh item shows a progress bar layout; older releases
					// only swap its icon.
					MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progressbar);
					MenuItemCompat.expandActionView(refreshMenuItem);
				}
				else
				{
					refreshMenuItem.setIcon(R.drawable.ativo_dados);	
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) 
		{
			Boolean Flag = false;
			try
			{
				// With the "-1" default no request is made and the task reports failure.
				if(!mCdOS.equals("-1")) 
				{
					Chat oChat = new Chat(mCdOS,mNumAno);
				 	oChat.ConsultaChatList();
				    
					// Only response code "1" counts; otherwise mVetChat keeps its previous array,
					// but success is false so the list is not rebuilt.
					if(oChat.getCdResp().equals("1"))
					{
						mVetChat = oChat.getVetChat();
						Flag = true;
					}
					else
					{
						Flag = false;
					}
				}
				else
				{
					Flag = false;
				}
			}
			catch(Exception e)
			{
				
			}
			return Flag;
		}

		 
		@Override
		protected void onPostExecute(final Boolean success) 
		{
			// Cleared first so the next timer tick can start a new load.
			mChatTask = null;
			showProgress(false);
			if(refreshMenuItem!=null)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					MenuItemCompat.collapseActionView(refreshMenuItem);
					MenuItemCompat.setActionView(refreshMenuItem, null);
				}
				else
				{
					refreshMenuItem.setIcon(R.drawable.refresh);	
				}
			}
			
			// On failure the current adapter and its rows stay on screen.
			if (success) 
			{
				String Usuario;
				String Mensagem;
				int imgBalao;
				ArrayList<ChatItemListView> itens = new ArrayList<ChatItemListView>();
			    
				try 
				{	
					for (int i = 0; i < mVetChat.length(); i++) 
					{
				         JSONObject obj = mVetChat.getJSONObject(i);
				         // For DtChat "D" and CdUsuario "CLIENTE" the header reads "D - CLIENTE".
				         Usuario = obj.getString("DtChat") + " - " +obj.getString("CdUsuario");
				         Mensagem = obj.getString("TxtMsg");
				         // Rows from "CLIENTE" get the balaodir bubble; every other sender gets
				         // balaoesq.
				         imgBalao = obj.getString("CdUsuario").equals("CLIENTE")?R.drawable.balaodir:R.drawable.balaoesq;
				         ChatItemListView item = new ChatItemListView(Usuario, Mensagem, imgBalao);
						 itens.add(item);
				    }
				}
				catch (JSONException e) 
				{
					
				}
				
				// A JSONException stops the loop early, but the rows parsed before it are still
				// shown through this new adapter.
				ChatAdapte chatAdapte = new ChatAdapte(ChatActivity.this, itens);
				mListMsgView.setAdapter(chatAdapte);
			}			
		}

		@Override
		protected void onCancelled() 
		{
			mChatTask = null;
			showProgress(false);
			if(refreshMenuItem!=null)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				{
					MenuItemCompat.collapseActionView(refreshMenuItem);
					MenuItemCompat.setActionView(refreshMenuItem, null);
				}
				else
				{
					refreshMenuItem.setIcon(R.drawable.refresh);	
				}
			}
		}
	}


	private class GravarTask extends AsyncTask<Void, Void, Boolean> 
	{

		@Override
		protected Boolean doInBackground(Void... params) 
		{
			Boolean Flag = false;
			try
			{
				if(!mCdOS.equals("-1")) 
				{
					Chat oChat = new Chat(mCdOS,mNumAno);
					oChat.GravarChat(mIndSentido, mTxtChat, false);
					// Success means the response code equals "1"; any other code, or an exception,
					// yields false.
					Flag = oChat.getCdResp().equals("1");
				}
				else
				{
					Flag = false;
				}	
			}
			catch(Exception e)
			{
				
			}
			return Flag;
		}
		@Override
		protected void onPostExecute(final Boolean success) 
		{
			// Must be cleared before the ChatList call below, which returns early while this field
			// is set.
			mAuthTask = null;
			if (success) 
			{
				// The field is cleared only on success, so failed text stays in place for a retry.
				mTxtChatView.setText("");
				Toast.makeText(ChatActivity.this, "Chat enviado com sucesso.", Toast.LENGTH_LONG).show();
				ChatList();
			}
			else
			{
				AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(ChatActivity.this, R.style.dialogStyle));
				alt.setIcon(android.R.drawable.ic_dialog_alert);
				alt.setTitle("Aten\u00e7\u00e3o");
	 			alt.setNeutralButton("Fechar", new DialogInterface.OnClickListener() 
	 			{
					@Override
					public void onClick(DialogInterface dialogInterface, int i) 
					{
						soundTeclado.start();
					}
				});
	 			alt.setMessage("Falha no envio. Por favor, tente de novo.");
	 			alt.show();
				
			}
		}

		@Override
		protected void onCancelled() 
		{
			mAuthTask = null;
			showProgress(false);
		}
	}
}
