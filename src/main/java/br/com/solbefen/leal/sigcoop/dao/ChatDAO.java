/*
 * Keeps rows of the chat table, each pairing a cod_chat with a cod_os, and maps them to ChatVO.
 * Each call opens a writable database through a new BaseDAO built from the stored Context. Updates
 * and lookups match on cod_chat, while delete takes no argument and clears the table.
 */
package br.com.solbefen.leal.sigcoop.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.solbefen.leal.sigcoop.classe.BaseDAO;
import br.com.solbefen.leal.sigcoop.vo.ChatVO;

import java.util.ArrayList;
import java.util.List;

public class ChatDAO {

	private Context ctx;

	public ChatDAO(Context _ctx) {
		ctx = _ctx;
	}

	public boolean insert(ChatVO vo) {
		SQLiteDatabase db = new BaseDAO(ctx).getWritableDatabase();
		ContentValues ctv = new ContentValues();

		ctv.put("cod_chat", vo.getCdChat());
		ctv.put("cod_os", vo.getCdOS());

		return db.insert("chat", null, ctv) > 0;
	}

	/**
	 * A null where clause removes every row in chat; the result is false when the table was
	 * already empty.
	 */
	public boolean delete() {
		SQLiteDatabase db = new BaseDAO(ctx).getWritableDatabase();
		return db.delete("chat", null, null) > 0;
	}

	public boolean update(ChatVO vo) {
		SQLiteDatabase db = new BaseDAO(ctx).getWritableDatabase();
		ContentValues ctv = new ContentValues();

		ctv.put("cod_chat", vo.getCdChat());
		ctv.put("cod_os", vo.getCdOS());

		// cod_chat is both written and used as the match key with the same value, so only cod_os
		// changes; a null cod_chat fails on toString.
		return db.update("chat", ctv, "cod_chat=?",
				new String[] { vo.getCdChat().toString() }) > 0;
	}

	public ChatVO getByCdChat(String CdChat) {
		SQLiteDatabase db = new BaseDAO(ctx).getWritableDatabase();
		Cursor rs = db.query("chat", BaseDAO.CH_COLUMNS,
				"cod_chat=?", new String[] { CdChat }, null, null, null);

		ChatVO vo = null;

		// An empty result leaves vo null; only the first matching row is mapped.
		if (rs.moveToFirst()) {
			vo = new ChatVO();

			vo.setCdChat(rs.getString(rs
					.getColumnIndex("cod_chat")));
			vo.setCdOS(rs.getString(rs
					.getColumnIndex("cod_os")));

		}

		return vo;
	}

	public List<ChatVO> getAll() {
		SQLiteDatabase db = new BaseDAO(ctx).getWritableDatabase();
		List<ChatVO> lista = null;

		// A failure while querying or reading returns null rather than the rows collected so far.
		try {
			Cursor rs = db.rawQuery("SELECT * FROM chat", null);

			lista = new ArrayList<ChatVO>();

			while (rs.moveToNext()) {
				ChatVO vo = new ChatVO();

				vo.setCdChat(rs.getString(rs
						.getColumnIndex("cod_chat")));
				vo.setCdOS(rs.getString(rs
						.getColumnIndex("cod_os")));

				lista.add(vo);
			}
		} catch (Exception e) {
			lista = null;
		}

		return lista;
	}

}
