/*
 * Stores and reads rows of the cartao_credito table, mapping each one to and from a
 * CartaoCreditoVO. Every method opens its own writable database through a new BaseDAO built from
 * the Context given to the constructor, so no connection is kept between calls. num_cartao is the
 * key for delete, update and getByNumCartao. The write methods report success as a boolean, and
 * the single-row readers return null when nothing matches.
 */
package br.com.solbefen.leal.sigcoop.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.solbefen.leal.sigcoop.classe.BaseDAO;
import br.com.solbefen.leal.sigcoop.vo.CartaoCreditoVO;

import java.util.ArrayList;
import java.util.List;

public class CartaoCreditoDAO {

	private Context ctx;

	public CartaoCreditoDAO(Context _ctx) {
		ctx = _ctx;
	}

	/**
	 * SQLiteDatabase.insert returns the new row ID, or -1 on failure such as a constraint error,
	 * so the result is false only when the row was not written.
	 */
	public boolean insert(CartaoCreditoVO vo) {
		SQLiteDatabase db = new BaseDAO(ctx).getWritableDatabase();
		ContentValues ctv = new ContentValues();
		 
		ctv.put("num_cartao", vo.getNumCartao());
		ctv.put("mes_validade", vo.getMesValidade());
		ctv.put("cod_seguranca", vo.getCdSeguranca());
		ctv.put("cod_bandeira", vo.getCdBandeira());
		ctv.put("nom_bandeira", vo.getNomBandeira());
 
		return db.insert("cartao_credito", null, ctv) > 0;
	}

	public boolean delete(CartaoCreditoVO vo) {
		SQLiteDatabase db = new BaseDAO(ctx).getWritableDatabase();
		// The result is true only when at least one row with the VO's card number was removed; an
		// unknown number deletes 0 rows and gives false.
		return db.delete("cartao_credito", "num_cartao=?", new String[]{vo.getNumCartao()}) > 0;
	}

	/**
	 * num_cartao is the match key and is not among the written columns, so this cannot change a
	 * card number. The other four columns are overwritten, and false means no row had that number.
	 */
	public boolean update(CartaoCreditoVO vo) {
		SQLiteDatabase db = new BaseDAO(ctx).getWritableDatabase();
		ContentValues ctv = new ContentValues();
		 
		ctv.put("mes_validade", vo.getMesValidade());
		ctv.put("cod_seguranca", vo.getCdSeguranca());
		ctv.put("cod_bandeira", vo.getCdBandeira());
		ctv.put("nom_bandeira", vo.getNomBandeira());
	
		return db.update("cartao_credito", ctv, "num_cartao=?", new String[]{vo.getNumCartao()}) > 0;
	}

	public CartaoCreditoVO getByNumCartao(String NumCartao) {
		SQLiteDatabase db = new BaseDAO(ctx).getWritableDatabase();
		Cursor rs = db.query("cartao_credito", BaseDAO.CC_COLUMNS, "num_cartao=?", new String[]{NumCartao}, null, null, null);
		
		CartaoCreditoVO vo = null;

		// moveToFirst is false on an empty result, which leaves vo null; if several rows match,
		// only the first is mapped.
		if (rs.moveToFirst()) {
			vo = new CartaoCreditoVO();
			
			vo.setNumCartao(rs.getString(rs
					.getColumnIndex("num_cartao")));
			vo.setMesValidade(rs.getString(rs
					.getColumnIndex("mes_validade")));
			vo.setCdSeguranca(rs.getString(rs
					.getColumnIndex("cod_seguranca")));
			vo.setCdBandeira(rs.getString(rs
					.getColumnIndex("cod_bandeira")));
			vo.setNomBandeira(rs.getString(rs
					.getColumnIndex("nom_bandeira")));
 
		}
		rs.close();
		db.close();

		return vo;
	}

	public CartaoCreditoVO getByCdBandeira(String CdBandeira) {
		SQLiteDatabase db = new BaseDAO(ctx).getWritableDatabase();
		Cursor rs = db.query("cartao_credito", BaseDAO.CC_COLUMNS, "cod_bandeira=?", new String[]{CdBandeira}, null, null, null);

		CartaoCreditoVO vo = null;

		// If several cards share the cod_bandeira, only the first row the query returns is mapped,
		// and the query sets no order.
		if (rs.moveToFirst()) {
			vo = new CartaoCreditoVO();

			vo.setNumCartao(rs.getString(rs
					.getColumnIndex("num_cartao")));
			vo.setMesValidade(rs.getString(rs
					.getColumnIndex("mes_validade")));
			vo.setCdSeguranca(rs.getString(rs
					.getColumnIndex("cod_seguranca")));
			vo.setCdBandeira(rs.getString(rs
					.getColumnIndex("cod_bandeira")));
			vo.setNomBandeira(rs.getString(rs
					.getColumnIndex("nom_bandeira")));
		}
		rs.close();
		db.close();

		return vo;
	}
	
	public List<CartaoCreditoVO> getAll() {
		SQLiteDatabase db = new BaseDAO(ctx).getWritableDatabase();
		List<CartaoCreditoVO> lista = null;

		// An exception while querying or reading makes the method return null instead of a partial
		// list, whereas an empty table yields an empty list.
		try {
			Cursor rs = db.rawQuery("SELECT * FROM cartao_credito", null);

			lista = new ArrayList<CartaoCreditoVO>();

			// A new cursor sits before the first row, so moveToNext visits every row starting with
			// the first.
			while (rs.moveToNext()) {
				CartaoCreditoVO vo = new CartaoCreditoVO();
				
				vo.setNumCartao(rs.getString(rs
						.getColumnIndex("num_cartao")));
				vo.setMesValidade(rs.getString(rs
						.getColumnIndex("mes_validade")));
				vo.setCdSeguranca(rs.getString(rs
						.getColumnIndex("cod_seguranca")));
				vo.setCdBandeira(rs.getString(rs
						.getColumnIndex("cod_bandeira")));
				vo.setNomBandeira(rs.getString(rs
						.getColumnIndex("nom_bandeira")));
				
				lista.add(vo);
			}
			rs.close();
		} catch (Exception e) {
			lista = null;
		}
		db.close();

		return lista;
	}

}
