/*
 * Fills item_despacho_list rows with the order code, origin, destination, complement text and
 * dispatch time of each OSItemListView. It uses the same item type as OSAdapte but shows fewer
 * fields, and it hides none of them.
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

public class ProgramadaAdapte extends BaseAdapter {  
    private ArrayList<OSItemListView> itens; 
    private LayoutInflater mInflater; 


    public ProgramadaAdapte(Context context, ArrayList<OSItemListView> results) { 
            this.itens = results; 
            mInflater = LayoutInflater.from(context); 
    }


    /**
     * The count comes straight from the shared list, so new items appear once the widget is told
     * to refresh.
     */
    public int getCount() { 
            return itens.size(); 
    }


    public OSItemListView getItem(int position) { 
            return itens.get(position); 
    }


    /**
     * Ids are positions, so they change whenever items move in the list.
     */
    public long getItemId(int position) { 
            return position; 
    }


    public View getView(int position, View convertView, ViewGroup parent) { 
        ItemSuporte itemHolder; 
        // Only a new row is inflated and has its five views looked up. A reused row gets them back
        // from its tag.
        if (convertView == null) { 
        	convertView = mInflater.inflate(R.layout.item_despacho_list, null); 
            itemHolder = new ItemSuporte();
            itemHolder.txtCdOS = ((TextView) convertView.findViewById(R.id.txtCdOS));    
            itemHolder.NomOrigem = ((TextView) convertView.findViewById(R.id.NmOrigem));   
            itemHolder.NmDestino = ((TextView) convertView.findViewById(R.id.NomDestino));  
            itemHolder.TxtFormaPato  = ((TextView) convertView.findViewById(R.id.TxtFormaPagto));   
            itemHolder.HrDespacho  = ((TextView) convertView.findViewById(R.id.HrDespacho));  
            convertView.setTag(itemHolder); 
        } else {
        	itemHolder = (ItemSuporte) convertView.getTag();   
        }
        // Every view is set on each call, so a reused row shows only this item's data.
        OSItemListView item = itens.get(position); 
        itemHolder.txtCdOS.setText(item.getTxtCdOS());
        itemHolder.NomOrigem.setText(item.getNmOrigem());
		itemHolder.NmDestino.setText(item.getNmDestino());
        itemHolder.TxtFormaPato.setText(item.getTxtComplOS());
        itemHolder.HrDespacho.setText(item.getHrDespacho());
        

              
        return convertView; 
    } 

    static class ItemSuporte { 
        TextView txtCdOS;     
        TextView NomOrigem;   
        TextView NmDestino;  
        TextView TxtFormaPato;   
        TextView HrDespacho;
 

    } 
}
