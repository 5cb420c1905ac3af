/*
 * Defines the SQLite schema for the local os.db database and manages its creation and upgrade
 * through SQLiteOpenHelper. Table and column names are public constants, and the *_COLUMNS arrays
 * list each table's columns in the same order as the create statements, so other classes can build
 * queries and projections with the names those statements use. Android calls onCreate the first
 * time the database is opened and onUpgrade when the stored version is lower than
 * DATABASE_VERSION. The upgrade path drops every table and rebuilds it, so stored rows do not
 * survive a version change.
 */
package br.com.solbefen.leal.sigcoop.classe;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BaseDAO extends SQLiteOpenHelper {


	// Constantes referentes ao banco de dados
	private static final String DATABASE_NAME = "os.db";
	/**
	 * Raising this number makes the next open run onUpgrade, which deletes all four tables
	 * together with their rows.
	 */
	private static final int DATABASE_VERSION = 5;
	// Constantes referentes a tabela
	public static final String TBL_OS = "ordem_servico";
	public static final String TBL_CENTRO_CUSTO = "centro_custo";
	public static final String TBL_CARTAO = "cartao_credito";
	public static final String TBL_CHAT = "chat";

	// Constantes referentes as colunas
	public static final String OS_ID = "id";
	public static final String OS_LOGRADOURO = "logradrouro";
	public static final String OS_BAIRRO = "bairro";
	public static final String OS_MUNICIPIO = "municipio";
	public static final String OS_UF = "uf";
	public static final String OS_LATITUDE = "num_latitude";
	public static final String OS_LONGITUDE = "num_longitude";

	public static final String CC_NUM_CARTAO = "num_cartao";
	public static final String CC_VALIDADE = "mes_validade";
	public static final String CC_SEGURANCA = "cod_seguranca";
	public static final String CC_COD_BANDEIRA = "cod_bandeira";
	public static final String CC_NOM_BANDEIRA = "nom_bandeira";

	public static final String CU_COD_CENTRO_CUSTO = "cod_centro_custo";
	public static final String CU_TXT_DESCRICAO = "txt_descricao";

	public static final String CH_COD_CHAT = "cod_chat";
	public static final String CH_COD_OS = "cod_os";

	// Colunas da tabela
	public static final String[] OS_COLUMNS = { OS_ID, OS_LOGRADOURO, OS_BAIRRO, OS_MUNICIPIO, OS_UF, OS_LATITUDE,
			OS_LONGITUDE };

	/**
	 * The order matches the column order of CREATE_CARTAO, so an index into this projection names
	 * the same column as in the table definition.
	 */
	public static final String[] CC_COLUMNS = { CC_NUM_CARTAO, CC_VALIDADE, CC_SEGURANCA, CC_COD_BANDEIRA, CC_NOM_BANDEIRA };
	
	public static final String[] CU_COLUMNS = { CU_COD_CENTRO_CUSTO, CU_TXT_DESCRICAO };
	
	public static final String[] CH_COLUMNS = { CH_COD_CHAT, CH_COD_OS };

	// Cria a tabela
	private static final String CREATE_CENTRO_CUSTO = "create table " + TBL_CENTRO_CUSTO + "( " +
			CU_COD_CENTRO_CUSTO + " integer primary key, " +
			CU_TXT_DESCRICAO + " text not null" +
			");"; // termina a criacao da tabela centro_custo

	private static final String CREATE_CARTAO = "create table " + TBL_CARTAO + "( " +
			CC_NUM_CARTAO + " text primary key, " +
			CC_VALIDADE + " text not null, " +
			CC_SEGURANCA + " text not null, " +
			CC_COD_BANDEIRA + " text not null, " +
			CC_NOM_BANDEIRA + " text not null" +
			");"; // termina a criacao da tabela cartao_credito

	/**
	 * ordem_servico gets an autoincrement id, while the other tables take their primary keys from
	 * the caller; latitude and longitude are required, and the address parts after the street may
	 * be null.
	 */
	private static final String CREATE_OS = "create table " + TBL_OS + "( " +
			OS_ID + " integer primary key autoincrement, " +
			OS_LOGRADOURO + " text not null, " +
			OS_BAIRRO + " text null, " +
			OS_MUNICIPIO + " text  null, " +
			OS_UF + " text null, " +
			OS_LATITUDE + " double not null, " +
			OS_LONGITUDE + " double not null" +
			");"; // termina a criacao da tabela ordem_servico

	private static final String CREATE_CHAT = "create table " + TBL_CHAT + "( " +
			CH_COD_CHAT + " text primary key, " +
			CH_COD_OS + " text not null" +
			");"; // termina a criacao da tabela chat

	public BaseDAO(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs when os.db does not exist yet, and also from onUpgrade after the drops; the statements
	 * run in sequence, so one that throws stops the ones after it.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		try {
			database.execSQL(CREATE_OS);
			database.execSQL(CREATE_CARTAO);
			database.execSQL(CREATE_CENTRO_CUSTO);
			database.execSQL(CREATE_CHAT);
		} catch (SQLException e) {
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// IF EXISTS lets the upgrade succeed whatever subset of these tables the older database
		// had.
		db.execSQL("DROP TABLE IF EXISTS " + TBL_OS);
		db.execSQL("DROP TABLE IF EXISTS " + TBL_CARTAO);
		db.execSQL("DROP TABLE IF EXISTS " + TBL_CENTRO_CUSTO);
		db.execSQL("DROP TABLE IF EXISTS " + TBL_CHAT);
		onCreate(db);
	}
}
