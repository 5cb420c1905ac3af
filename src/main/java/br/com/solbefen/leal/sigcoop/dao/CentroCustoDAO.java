/*
 * Reads and writes rows of the centro_custo table as CentroCustoVO objects, keyed by
 * cod_centro_custo. Each method opens a writable database through a new BaseDAO built from the
 * stored Context. Writes return whether a row was affected. The lookup returns null and getAll
 * returns an empty list when nothing is found.
 */
package br.com.solbefen.leal.sigcoop.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.solbefen.leal.sigcoop.classe.BaseDAO;
import br.com.solbefen.leal.sigcoop.vo.CentroCustoVO;

import java.util.ArrayList;
import java.util.List;

public class CentroCustoDAO {

	private Context ctx;

	public CentroCustoDAO(Context _ctx) {
		ctx = _ctx;
	}

	public boolean insert(CentroCustoVO vo) {
		SQLiteDatabase db = new BaseDAO(ctx).getWritableDatabase();
		ContentValues ctv = new ContentValues();

		ctv.put("cod_centro_custo", vo.getCdCentroCusto());
		ctv.put("txt_descricao", vo.getTxtDescricao());

		return db.insert("centro_custo", null, ctv) > 0;
	}

	public boolean delete(CentroCustoVO vo) {
		SQLiteDatabase db = new BaseDAO(ctx).getWritableDatabase();
		// getCdCentroCusto must be non-null, since toString is called on it to bind the key; false
		// means no row had that code.
		return db.delete("centro_custo", "cod_centro_custo=?",
				new String[] { vo.getCdCentroCusto().toString() }) > 0;
	}

	public boolean update(CentroCustoVO vo) {
		SQLiteDatabase db = new BaseDAO(ctx).getWritableDatabase();
		ContentValues ctv = new ContentValues();

		// The key column is written with the same value used in the where clause, so the row keeps
		// its code and in effect only txt_descricao changes.
		ctv.put("cod_centro_custo", vo.getCdCentroCusto());
		ctv.put("txt_descricao", vo.getTxtDescricao());

		return db.update("centro_custo", ctv, "cod_centro_custo=?",
				new String[] { vo.getCdCentroCusto().toString() }) > 0;
	}

	public CentroCustoVO getByCdCentroCusto(String CdCentroCusto) {
		SQLiteDatabase db = new BaseDAO(ctx).getWritableDatabase();
		Cursor rs = db.query("centro_custo", BaseDAO.CU_COLUMNS,
				"cod_centro_custo=?", new String[] { CdCentroCusto }, null,
				null, null);

		CentroCustoVO vo = null;

		if (rs.moveToFirst()) {
			vo = new CentroCustoVO();

			// cod_centro_custo is read back as an int, while the lookup argument arrives as a
			// String bound to the placeholder.
			vo.setCdCentroCusto(rs.getInt(rs
					.getColumnIndex("cod_centro_custo")));
			vo.setTxtDescricao(rs.getString(rs
					.getColumnIndex("txt_descricao")));

		}
		rs.close();
		db.close();

		return vo;
	}

	public List<CentroCustoVO> getAll() {
		SQLiteDatabase db = new BaseDAO(ctx).getWritableDatabase();
		List<CentroCustoVO> lista = null;

		// Any exception during the query or the reads turns the result into null; an empty table
		// gives an empty list.
		try {
			Cursor rs = db.rawQuery("SELECT * FROM centro_custo", null);

			lista = new ArrayList<CentroCustoVO>();

			while (rs.moveToNext()) {
				CentroCustoVO vo = new CentroCustoVO();

				vo.setCdCentroCusto(rs.getInt(rs
						.getColumnIndex("cod_centro_custo")));
				vo.setTxtDescricao(rs.getString(rs
						.getColumnIndex("txt_descricao")));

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
