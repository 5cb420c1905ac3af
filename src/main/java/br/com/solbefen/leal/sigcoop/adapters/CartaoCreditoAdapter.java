/*
 * Shows one list row per CartaoCreditoVO: the value of getNomBandeira, the card number joined to
 * the validity month, and an image chosen from the getCdBandeira code. The caller's list is read
 * on every call instead of being copied. Inflated rows are reused through a holder kept in each
 * row's tag.
 */
package br.com.solbefen.leal.sigcoop.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.solbefen.leal.sigcoop.vo.CartaoCreditoVO;
import br.com.solbefen.leal.sigcoopclient.R;

import java.util.List;

public class CartaoCreditoAdapter extends BaseAdapter {
	private List<CartaoCreditoVO> itens; 
	private LayoutInflater mInflater; 


    /**
     * Keeps the caller's list by reference, so later changes to it show up in getCount and getView
     * once the widget redraws.
     */
    public CartaoCreditoAdapter(Context context, List<CartaoCreditoVO> itens) { 
            this.itens = itens; 
            mInflater = LayoutInflater.from(context); 
    }

	public int getCount() {
		return itens.size(); 
	}

	public Object getItem(int position) {
		return itens.get(position);
	}

	/**
	 * The position doubles as the id, so an item's id changes whenever the list order changes.
	 */
	public long getItemId(int position) {
		return position; 
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {  
        ItemSuporte itemHolder; 
        // A null convertView means there is no row to reuse. Only then is the layout inflated and
        // the three views looked up, and the holder is stored as the tag so later calls skip
        // findViewById.
        if (convertView == null) { 
        	convertView = mInflater.inflate(R.layout.item_cc_list, null); 
            itemHolder = new ItemSuporte();
            itemHolder.NomCartao = ((TextView) convertView.findViewById(R.id.txtNomCartao));
            itemHolder.NumCartao = ((TextView) convertView.findViewById(R.id.txtNumCartao));
            itemHolder.ImagBandeira = ((ImageView) convertView.findViewById(R.id.ItemImagBandeira));
            convertView.setTag(itemHolder); 
        } else {
        	itemHolder = (ItemSuporte) convertView.getTag();   
        }
        CartaoCreditoVO item = itens.get(position); 
        String mCdBandeira = item.getCdBandeira();
        itemHolder.NomCartao.setText(item.getNomBandeira());
        // For number 1234 and month 05, the second text reads "1234 - 05".
        itemHolder.NumCartao.setText(item.getNumCartao() + " - " + item.getMesValidade());
       
        // Imagem da bandeira conforme o código
        if (mCdBandeira.equals("7")) 
            itemHolder.ImagBandeira.setImageResource(R.drawable.amex);
        else if (mCdBandeira.equals("8")) 
        	itemHolder.ImagBandeira.setImageResource(R.drawable.diners);
        else if (mCdBandeira.equals("9")) 
        	itemHolder.ImagBandeira.setImageResource(R.drawable.visa);
        else if (mCdBandeira.equals("10")) 
        	itemHolder.ImagBandeira.setImageResource(R.drawable.mastercard);
        else if (mCdBandeira.equals("12")) 
        	itemHolder.ImagBandeira.setImageResource(R.drawable.elo);
        
        
        return convertView; 
	}
	static class ItemSuporte { 
        TextView NomCartao;  
        TextView NumCartao;  
        ImageView ImagBandeira;  
    } 
}
