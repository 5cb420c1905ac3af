/*
 * Shows the current month's vouchers for the client and company saved in shared preferences.
 * onCreate reads the stored codes and calls OSList, which checks connectivity, swaps the list for
 * a progress view and runs OSTask off the UI thread; the refresh action takes the same path.
 * OSTask calls MontarVoucherAtual on an Empresa built from the stored values and keeps the
 * returned JSON array in mVetOS. Back on the UI thread, onPostExecute turns each entry into an
 * OSItemListView row shown through OSAdapte. mOSTask is shared state: it is set when a load starts
 * and cleared when the task ends or is cancelled, so only one load runs at a time.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solbefen.leal.sigcoop.adapters.OSAdapte;
import br.com.solbefen.leal.sigcoop.classe.Empresa;
import br.com.solbefen.leal.sigcoop.classe.OSItemListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ListVoucherMesAtualActivity extends AppCompatActivity
{
	 private ListView mListMsgView;
	 private MenuItem refreshMenuItem;
	 /**
	  * Written by doInBackground and read by onPostExecute only when the task reported success.
	  */
	 private JSONArray mVetOS;
	 private TextView mLoginStatusMessageView;    
	 private View mLoginStatusView;		
	 private MediaPlayer soundTeclado;
	 /**
	  * Non-null while a load is running; OSList returns at once in that case, and onPostExecute
	  * and onCancelled reset it to null.
	  */
	 private OSTask mOSTask = null;
	 private String mCdEmpresa;
	 private String mCdCliente;
	 private String mPassword;
	 /**
	  * Name of the private preferences file that onCreate reads for the client code, company code
	  * and password.
	  */
	 private static final String PREFS_PRIVATE = "SIGCOOPGPS";
		
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        SharedPreferences prefs = getSharedPreferences(PREFS_PRIVATE, MODE_PRIVATE);
        setContentView(R.layout.activity_lista);
        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_USE_LOGO);
        }	
		soundTeclado = MediaPlayer.create(this, R.raw.teclado); 
		// Defaults differ: "-2" for the client and "-1" for company and password. While the
		// company is still "-1", doInBackground makes no request and reports failure.
		this.mCdCliente = prefs.getString("cod_cliente", "-2");
		this.mCdEmpresa = prefs.getString("empresa", "-1");
		this.mPassword = prefs.getString("password_empresa", "-1");	
		mListMsgView = (ListView)findViewById(R.id.listViewPadrao);
		mLoginStatusView = findViewById(R.id.ProgStatus);
		mLoginStatusMessageView = (TextView)findViewById(R.id.TxtStatusMessage);    
    	// Starts the first load as soon as the views are bound, because OSList and showProgress
    	// use them.
    	OSList();
    }

	@Override
	protected void onDestroy()
	{
		// Releases the player created in onCreate; only the home action plays it.
		soundTeclado.release();
		super.onDestroy();
	}
    
   @Override
   public void onBackPressed()
    {
	    // Back does not simply finish: like the home button, it opens MenuMainActivity and closes
	    // this screen.
	    MenuConsulta();
    }
	
	private void MenuConsulta()
	{		
		Intent it = new Intent(this, MenuMainActivity.class);
	    startActivity(it);
	    finish();
	}	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_os, menu);
        // Kept so OSTask can swap the refresh icon; it stays null until the menu is created, so
        // the task checks it before each use.
        refreshMenuItem = menu.findItem(R.id.action_refresh);
        return true;
    }  
	
  	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
  	{
        switch (item.getItemId()) 
        {       
            case android.R.id.home: 
        		soundTeclado.start();
        		MenuConsulta(); 
        	break;        	
            case R.id.action_refresh:
            	OSList();            	
            	break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
  	
    private void OSList()
    {
       // Ignores refresh taps while a load is still running.
       if (mOSTask != null) {return;}
       
       try
	   {
           if(ValidaConnection())
           {           		
       		mLoginStatusMessageView.setText(R.string.carregrando_os);
       		showProgress(true);
       		mOSTask = new OSTask();
       		// From Honeycomb on, execute() runs tasks one after another, so the thread pool
       		// executor is passed to let this task run alongside other AsyncTasks.
       		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
               mOSTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
       		else
       		   mOSTask.execute((Void) null);
       	   }
		   else
		   {
			   Toast.makeText(this, "Perda de sinal de internet.", Toast.LENGTH_SHORT).show();
	       }
 	   }
 	   catch (Exception e){}
    }
        
    private void showProgress(final boolean show) 
    {
    	// The progress view and the list are never visible together.
    	mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
    	mListMsgView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
    
    private class OSTask extends AsyncTask<Void, Void, Boolean>
    {
	  @Override
      protected void onPreExecute()
      {
		  super.onPreExecute();
    	  if(refreshMenuItem != null)
    	  {			
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    		{
		    	  // While loading, a progress bar layout replaces the refresh icon; older versions
		    	  // show a different icon instead.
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
			   // A request is made only when a company code was stored.
			   if(!mCdEmpresa.equals("-1"))
				{
				  Empresa oEmp = new Empresa(mCdCliente, mCdEmpresa, mPassword);
					 oEmp.MontarVoucherAtual();
					// Only the response code "1" counts as success. Any other code, or an
					// exception, leaves Flag false and mVetOS as it was.
					if(oEmp.getCdResp().equals("1"))
					{
						mVetOS = oEmp.getVetJSON();
						Flag = true;
					}
				}			
	     }
		 catch (Exception e)
	        {
	        	Flag = false;
	        }
	    return Flag;
	  }

	  @Override
	  protected void onPostExecute(final Boolean success) 
	  {
		    // Cleared first so that the next refresh can start a new load.
		    mOSTask = null;
		    showProgress(false);		    
	    	if(refreshMenuItem != null)
	    	{	    		
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    		{		    	  		    	    		    	 
	    			// Undoes the action view set in onPreExecute and restores the plain refresh
	    			// item.
	    			MenuItemCompat.collapseActionView(refreshMenuItem);
					MenuItemCompat.setActionView(refreshMenuItem, null);
	    		}
	    		else
	    		{
	    			refreshMenuItem.setIcon(R.drawable.refresh);
	    		}
	    	} 
		    // On failure, the list simply reappears with its previous adapter, if any, and no
		    // message is shown.
		    if (success) 
		    {		    	
		    	 String txtCdOS;
		         String txtUsuario;
		         String txtSolicitante;
		         String NmOrigem;
		         String NmDestino;
		         String txtComplOS;
		         String HrDespacho;
		         String txtValor;
		         String CdVTR;
		         
		    	 ArrayList<OSItemListView> itens = new ArrayList<OSItemListView>();					
					try 
					{
						for(int i = 0; i < mVetOS.length(); i++)
						{
							// Rows follow the order of the array.
							JSONObject obj = mVetOS.getJSONObject(i);
							// For example, CdOS "12" and NumOS "3" give "12/3".
							txtCdOS = obj.getString("CdOS") + "/" + obj.getString("NumOS");
							txtUsuario = "Usu\u00e1rio: " + obj.getString("NmUsuario");
							txtSolicitante = "Solicitante: " + obj.getString("NmSolicitante");
							NmOrigem = "Origem: " + obj.getString("NomOrigem");
							NmDestino = "Destino: " + obj.getString("NomDestino");
							CdVTR = obj.getString("CdVTR");
							txtComplOS = "VTR " + CdVTR;
							// The date and time are joined with one space, for example "05/03
							// 14:20".
							HrDespacho = obj.getString("DtCorrida") + ' '+obj.getString("HrCorrida");
							// The value is shown as sent, with no space after the symbol: "25.00"
							// becomes "R$25.00".
							txtValor = "R$"+ obj.getString("VlOS");
					    	OSItemListView item = new OSItemListView(txtCdOS, txtUsuario, txtSolicitante, NmOrigem, NmDestino, txtComplOS, HrDespacho, txtValor, CdVTR);
					    	itens.add(item);
						}
					} catch (JSONException e) {}
	    		 // Each successful load replaces the whole adapter instead of updating the old
	    		 // one.
	    		 OSAdapte osAdapte = new OSAdapte(ListVoucherMesAtualActivity.this, itens);
		  		 mListMsgView.setAdapter(osAdapte);
		  		 mListMsgView.setDivider(new ColorDrawable(ContextCompat.getColor(getBaseContext(), R.color.gray91)));
		  		 mListMsgView.setDividerHeight(1);
  	        }
	   }

	  @Override
	  protected void onCancelled() 
	  {
	    // Performs the same UI reset as onPostExecute but leaves the list contents as they were.
	    mOSTask = null;
	    showProgress(false);
	    if(refreshMenuItem != null)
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
    
    /**
     * Returns true as soon as any network reports CONNECTED, and false otherwise.
     */
    private boolean ValidaConnection()
	{
		try
	     {
	         ConnectivityManager conn  =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	         // Lollipop and later check each Network through getNetworkInfo; older versions use
	         // getAllNetworkInfo.
	         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	         {
	 	        Network[] networks = conn.getAllNetworks();
	 	        for (Network mNetwork : networks) 
	 	        {
	 	           NetworkInfo networkInfo = conn.getNetworkInfo(mNetwork);
	 	           // getNetworkInfo can return null for a network that has gone away, so null
	 	           // entries are skipped.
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
		catch (Exception e){}
		// Reached when the older API finds no connected network or an exception is thrown.
		return false;
	}
}
