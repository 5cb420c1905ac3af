/*
 * Builds list rows for OSItemListView items from item_os_list, filling eight text views per row.
 * The user and requester views are hidden when their value is "0" and shown otherwise, and the
 * other views are always set. Each row is inflated once and then reused through the holder in its
 * tag, so every getView call must set again every view it touches.
 */
package br.com.solbefen.leal.sigcoop.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.solbefen.leal.sigcoop.classe.OSItemListView;
import br.com.solbefen.leal.sigcoopclient.R;

import java.util.ArrayList;

public class OSAdapte extends BaseAdapter {  
    private ArrayList<OSItemListView> itens; 
    private LayoutInflater mInflater; 


    /**
     * Holds the caller's ArrayList by reference and does not copy or change it.
     */
    public OSAdapte(Context context, ArrayList<OSItemListView> results) { 
            this.itens = results; 
            mInflater = LayoutInflater.from(context); 
    }


    public int getCount() { 
            return itens.size(); 
    }


    public OSItemListView getItem(int position) { 
            return itens.get(position); 
    }


    /**
     * Returns the position as the id, so ids follow list order rather than item identity.
     */
    public long getItemId(int position) { 
            return position; 
    }


    public View getView(int position, View convertView, ViewGroup parent) { 
        ItemSuporte itemHolder; 
        // Views are inflated and looked up only for a new row. Holder fields do not always share
        // their id's name: NmOrigem is bound to TxtFormaPagto, txtComplOS to NmOrigem and
        // HrDespacho to txtSenhaAut. The texts set below follow the fields, not the ids.
        if (convertView == null) { 
        	convertView = mInflater.inflate(R.layout.item_os_list, null); 
            itemHolder = new ItemSuporte();
            itemHolder.txtCdOS = ((TextView) convertView.findViewById(R.id.txtCdOS));  
            itemHolder.txtUsuario  = ((TextView) convertView.findViewById(R.id.txtUsuario));  
            itemHolder.txtSolicitante = ((TextView) convertView.findViewById(R.id.txtGestorAut));
            itemHolder.NmOrigem = ((TextView) convertView.findViewById(R.id.TxtFormaPagto));   
            itemHolder.NmDestino = ((TextView) convertView.findViewById(R.id.NomDestino));
            itemHolder.txtComplOS = ((TextView) convertView.findViewById(R.id.NmOrigem));   
            itemHolder.HrDespacho = ((TextView) convertView.findViewById(R.id.txtSenhaAut));
            itemHolder.txtValor = ((TextView) convertView.findViewById(R.id.txtValor));   
            convertView.setTag(itemHolder); 
        } else {
        	itemHolder = (ItemSuporte) convertView.getTag();   
        }
        OSItemListView item = itens.get(position); 
        itemHolder.txtCdOS.setText(item.getTxtCdOS());
        // "0" indica que o campo não deve ser exibido
        if (item.getTxtUsuario().equals("0")){
        	itemHolder.txtUsuario.setVisibility(View.GONE);        	
        } else {
        	// VISIBLE must be set again here, because a reused row may have been hidden by an
        	// earlier item whose value was "0".
        	itemHolder.txtUsuario.setVisibility(View.VISIBLE);        	
        	itemHolder.txtUsuario.setText(item.getTxtUsuario()); 
        }
        if (item.getTxtSolicitante().equals("0")) {
        	itemHolder.txtSolicitante.setVisibility(View.GONE);        	
        } else {
        	itemHolder.txtSolicitante.setVisibility(View.VISIBLE);        	
            itemHolder.txtSolicitante.setText(item.getTxtSolicitante()); 
        }
        itemHolder.NmOrigem.setText(item.getNmOrigem());
		itemHolder.NmDestino.setText(item.getNmDestino());
		itemHolder.txtComplOS.setText(item.getTxtComplOS());
        itemHolder.HrDespacho.setText(item.getHrDespacho());
        itemHolder.txtValor.setText(item.getTxtValor());

              
        return convertView; 
    } 

    static class ItemSuporte { 
    	TextView txtCdOS;   
        TextView txtUsuario;     
        TextView txtSolicitante;   
        TextView NmDestino;
        TextView txtComplOS;   
        TextView NmOrigem;
        TextView HrDespacho;
        TextView txtValor;

    } 
}
