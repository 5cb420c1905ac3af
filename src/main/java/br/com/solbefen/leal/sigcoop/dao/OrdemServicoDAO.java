/*
 * Persists rows of the ordem_servico table as OrdemServicoVO objects. Each row holds the text
 * columns logradrouro, bairro, municipio and uf, plus num_latitude and num_longitude. Each method
 * opens a writable database through a new BaseDAO built from the stored Context. insert writes no
 * id, while delete, update and getById match on the id column. A VO therefore needs an id read
 * back through getById, getByLogradouro or getAll before it can be updated or deleted.
 */
package br.com.solbefen.leal.sigcoop.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.solbefen.leal.sigcoop.classe.BaseDAO;
import br.com.solbefen.leal.sigcoop.vo.OrdemServicoVO;

import java.util.ArrayList;
import java.util.List;

public class OrdemServicoDAO {

	private Context ctx;

	public OrdemServicoDAO(Context _ctx) {
		ctx = _ctx;
	}

	public boolean insert(OrdemServicoVO vo) {
		SQLiteDatabase db = new BaseDAO(ctx).getWritableDatabase();
		ContentValues ctv = new ContentValues();
		// id is not put here, so the new row's id comes from the table itself; true means insert
		// returned a row ID rather than -1.
		ctv.put("logradrouro", vo.getTxtLogradouro());
		ctv.put("bairro", vo.getTxtBairro());
		ctv.put("municipio", vo.getTxtMunicipio());
		ctv.put("uf", vo.getTxtUF());
		ctv.put("num_latitude", vo.getNumLatitude());
		ctv.put("num_longitude", vo.getNumLongitude());

		return db.insert("ordem_servico", null, ctv) > 0;
	}

	public boolean delete(OrdemServicoVO vo) {
		SQLiteDatabase db = new BaseDAO(ctx).getWritableDatabase();
		// vo.getId() must be non-null because toString is called on it. For an id of 7 the
		// argument array is {"7"}, and the result is false when no row has that id.
		return db.delete("ordem_servico", "id=?",
				new String[] { vo.getId().toString() }) > 0;
	}

	public boolean update(OrdemServicoVO vo) {
		SQLiteDatabase db = new BaseDAO(ctx).getWritableDatabase();
		ContentValues ctv = new ContentValues();
		// All six data columns are overwritten from the VO; id serves only as the match key and is
		// left unchanged.
		ctv.put("logradrouro", vo.getTxtLogradouro());
		ctv.put("bairro", vo.getTxtBairro());
		ctv.put("municipio", vo.getTxtMunicipio());
		ctv.put("uf", vo.getTxtUF());
		ctv.put("num_latitude", vo.getNumLatitude());
		ctv.put("num_longitude", vo.getNumLongitude());

		return db.update("ordem_servico", ctv, "id=?",
				new String[] { vo.getId().toString() }) > 0;
	}

	public OrdemServicoVO getById(Integer ID) {
		SQLiteDatabase db = new BaseDAO(ctx).getWritableDatabase();
		// ID must be non-null, since toString is called on it to build the argument.
		Cursor rs = db.query("ordem_servico", BaseDAO.OS_COLUMNS, "id=?",
				new String[] { ID.toString() }, null, null, null);

		OrdemServicoVO vo = null;

		// moveToFirst is false when no row has this id, so the method returns null.
		if (rs.moveToFirst()) {
			vo = new OrdemServicoVO();

			vo.setId(rs.getInt(rs.getColumnIndex("id")));
			vo.setTxtLogradouro(rs.getString(rs
					.getColumnIndex("logradrouro")));
			vo.setTxtBairro(rs.getString(rs.getColumnIndex("bairro")));
			vo.setTxtMunicipio(rs.getString(rs
					.getColumnIndex("municipio")));
			vo.setTxtUF(rs.getString(rs.getColumnIndex("uf")));
			vo.setNumLatitude(rs.getDouble(rs
					.getColumnIndex("num_latitude")));
			vo.setNumLongitude(rs.getDouble(rs
					.getColumnIndex("num_longitude")));

		}

		return vo;
	}

	public OrdemServicoVO getByLogradouro(String txtLogradouro) {
		SQLiteDatabase db = new BaseDAO(ctx).getWritableDatabase();
		Cursor rs = db.query("ordem_servico", BaseDAO.OS_COLUMNS,
				"logradrouro=?", new String[] { txtLogradouro }, null, null,
				null);

		OrdemServicoVO vo = null;

		// The match on logradrouro is exact; if several orders share it, only the first returned
		// row is mapped.
		if (rs.moveToFirst()) {
			vo = new OrdemServicoVO();

			vo.setId(rs.getInt(rs.getColumnIndex("id")));
			vo.setTxtLogradouro(rs.getString(rs
					.getColumnIndex("logradrouro")));
			vo.setTxtBairro(rs.getString(rs.getColumnIndex("bairro")));
			vo.setTxtMunicipio(rs.getString(rs
					.getColumnIndex("municipio")));
			vo.setTxtUF(rs.getString(rs.getColumnIndex("uf")));
			vo.setNumLatitude(rs.getDouble(rs
					.getColumnIndex("num_latitude")));
			vo.setNumLongitude(rs.getDouble(rs
					.getColumnIndex("num_longitude")));
		}

		return vo;
	}
	
	/**
	 * There is no try/catch here, unlike getAll in the other DAOs, so a query or read failure
	 * reaches the caller instead of producing null. An empty table gives an empty list.
	 */
	public List<OrdemServicoVO> getAll() {
		SQLiteDatabase db = new BaseDAO(ctx).getWritableDatabase();

		Cursor rs = db.rawQuery("SELECT * FROM ordem_servico", null);

		List<OrdemServicoVO> lista = new ArrayList<OrdemServicoVO>();

		// moveToNext from the cursor's starting position before the first row walks each row once.
		while (rs.moveToNext()) {
			OrdemServicoVO vo = new OrdemServicoVO();

			vo.setId(rs.getInt(rs.getColumnIndex("id")));
			vo.setTxtLogradouro(rs.getString(rs
					.getColumnIndex("logradrouro")));
			vo.setTxtBairro(rs.getString(rs.getColumnIndex("bairro")));
			vo.setTxtMunicipio(rs.getString(rs
					.getColumnIndex("municipio")));
			vo.setTxtUF(rs.getString(rs.getColumnIndex("uf")));
			vo.setNumLatitude(rs.getDouble(rs
					.getColumnIndex("num_latitude")));
			vo.setNumLongitude(rs.getDouble(rs
					.getColumnIndex("num_longitude")));

			lista.add(vo);
		}

		return lista;
	}

}
