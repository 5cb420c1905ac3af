/*
 * Lists UsuarioListView entries in item_usuario_list rows, showing the values of getNmUsuario,
 * getTxtSenha, getTxtCentroCusto and getIndGestor as given. Rows are reused through a holder kept
 * in the view tag, and all four texts are set on every call.
 */
package br.com.solbefen.leal.sigcoop.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.solbefen.leal.sigcoop.classe.UsuarioListView;
import br.com.solbefen.leal.sigcoopclient.R;

import java.util.List;

public class UsuarioAdapter extends BaseAdapter {
	private List<UsuarioListView> itens; 
	private LayoutInflater mInflater; 


    /**
     * Keeps the caller's list by reference. getItem returns its element unchanged, typed as
     * Object.
     */
    public UsuarioAdapter(Context context, List<UsuarioListView> itens) { 
            this.itens = itens; 
            mInflater = LayoutInflater.from(context); 
    }

	public int getCount() {
		return itens.size(); 
	}

	public Object getItem(int position) {
		return itens.get(position);
	}

	public long getItemId(int position) {
		return position; 
	}
	
	public View getView(int position, View convertView, ViewGroup parent) { 
        ItemSuporte itemHolder; 
        // A null convertView marks a fresh row. It is inflated, its four views are cached in a new
        // holder, and that holder is stored as the tag so reuse skips findViewById.
        if (convertView == null) { 
        	convertView = mInflater.inflate(R.layout.item_usuario_list, null); 
            itemHolder = new ItemSuporte();
            itemHolder.txtUsuarioAut = ((TextView) convertView.findViewById(R.id.txtUsuarioAut));  
            itemHolder.txtSenhaAut = ((TextView) convertView.findViewById(R.id.txtSenhaAut));  
            itemHolder.txtCentroCustoAut = ((TextView) convertView.findViewById(R.id.txtCentroCustoAut));
            itemHolder.txtGestorAut = ((TextView) convertView.findViewById(R.id.txtGestorAut));
            convertView.setTag(itemHolder); 
        } else {
        	itemHolder = (ItemSuporte) convertView.getTag();   
        }
        UsuarioListView item = itens.get(position); 
        itemHolder.txtUsuarioAut.setText(item.getNmUsuario());
        itemHolder.txtSenhaAut.setText(item.getTxtSenha());
        itemHolder.txtCentroCustoAut.setText(item.getTxtCentroCusto());
        // The getIndGestor value is shown as it is, with no mapping to other text.
        itemHolder.txtGestorAut.setText(item.getIndGestor());
        
       return convertView;

       
	}
	static class ItemSuporte { 
        TextView txtUsuarioAut;   
        TextView txtSenhaAut;     
        TextView txtCentroCustoAut;   
        TextView txtGestorAut;
    } 
}
