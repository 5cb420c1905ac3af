package br.com.solbefen.leal.sigcoop.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.solbefen.leal.sigcoop.classe.ChatItemListView;
import br.com.solbefen.leal.sigcoopclient.R;

import java.util.ArrayList;

/**
 * Adapter for chat messages. The drawable id of each item decides both the bubble background and
 * which side it sits on.
 */
public class ChatAdapte extends BaseAdapter {  
    private ArrayList<ChatItemListView> itens; 
    private LayoutInflater mInflater; 


    public ChatAdapte(Context context, ArrayList<ChatItemListView> results) { 
            this.itens = results; 
            mInflater = LayoutInflater.from(context); 
    }


    public int getCount() { 
            return itens.size(); 
    }


    public ChatItemListView getItem(int position) { 
            return itens.get(position); 
    }


    public long getItemId(int position) { 
            return position; 
    }


    /**
     * Recycled rows reuse the holder stored in the tag, so every field is set again for each
     * position.
     */
    public View getView(int position, View convertView, ViewGroup parent) { 
    	ItemSuporte itemHolder; 
       if (convertView == null) { 
        	convertView = mInflater.inflate(R.layout.item_chat_list, null); 
            itemHolder = new ItemSuporte(); 
            itemHolder.txtUsuario = ((TextView) convertView.findViewById(R.id.txUsuario));  
            itemHolder.txtMensagem = ((TextView) convertView.findViewById(R.id.txtMensagem));
            itemHolder.idBalao = convertView.findViewById(R.id.idBalao);
          
            convertView.setTag(itemHolder); 
       } else { 
    	   itemHolder = (ItemSuporte) convertView.getTag();   
        }
       

        ChatItemListView item = itens.get(position); 
        itemHolder.txtUsuario.setText(item.getTxUsuario()); 
        itemHolder.txtMensagem.setText(item.getTxtMensagem());
        // The layout params of a recycled bubble keep the rules set on an earlier row until the
        // side is set again below.
        itemHolder.idBalao.setBackgroundResource(item.getIconeDir());
        // Alinha o balão à direita ou à esquerda conforme o ícone
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemHolder.idBalao
				.getLayoutParams();
    	 // An addRule call with one argument sets a rule for that verb only, so the opposite
    	 // alignment from an earlier use of a recycled row is cleared first.
    	 if (item.getIconeDir() ==  R.drawable.balaodir){
             params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
             params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
             // The LEFT_OF and RIGHT_OF rules are given here with no anchor view.
             params.addRule(RelativeLayout.LEFT_OF);
         } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.RIGHT_OF);
         }
        
        // The params are set again so the new rules take effect on this view.
        itemHolder.idBalao.setLayoutParams(params);

        return convertView; 
    } 

    static class ItemSuporte { 
    	View idBalao;
    	TextView txtUsuario;   
        TextView txtMensagem;  
    } 
}
