/*
 * Fills each list row with two lines from an OrdemServicoVO, the street and then the district,
 * city and state joined by commas. Row views are reused through a holder kept in each view's tag.
 */
package br.com.solbefen.leal.sigcoop.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.solbefen.leal.sigcoop.vo.OrdemServicoVO;
import br.com.solbefen.leal.sigcoopclient.R;

import java.util.List;

/**
 * Adapter dos endereços salvos: logradouro numa linha; bairro, município e UF na outra, sem os
 * que faltam.
 */
public class EnderecoAdapter extends BaseAdapter {
	private List<OrdemServicoVO> itens;
	private LayoutInflater mInflater;

	public EnderecoAdapter(Context context, List<OrdemServicoVO> itens) {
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
		// The position doubles as the id.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ItemSuporte itemHolder;
		// Inflates the row and looks up the two TextViews only for a new row; recycled rows take
		// them from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_endereco_list, null);
			itemHolder = new ItemSuporte();
			itemHolder.txtLogradouro = ((TextView) convertView.findViewById(R.id.txtLogradouroEnd));
			itemHolder.txtLocal = ((TextView) convertView.findViewById(R.id.txtLocalEnd));
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (ItemSuporte) convertView.getTag();
		}
		OrdemServicoVO item = itens.get(position);
		itemHolder.txtLogradouro.setText(item.getTxtLogradouro());
		// For district "Centro", city "Recife" and state "PE", the line reads "Centro, Recife,
		// PE".
		itemHolder.txtLocal.setText(item.getTxtBairro() + ", " + item.getTxtMunicipio() + ", " + item.getTxtUF());
		return convertView;
	}

	static class ItemSuporte {
		TextView txtLogradouro;
		TextView txtLocal;
	}
}
