/*
 * Lists the stored credit cards and returns the one the user taps. Tapping a row sets RESULT_OK
 * with the card number under "num_cartao" and closes the screen. Back and home finish without
 * setting a result, so the caller gets the default RESULT_CANCELED. The adapter is rebuilt from
 * CartaoCreditoDAO.getAll in onResume, so the list reflects changes made while the screen was
 * hidden.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import br.com.solbefen.leal.sigcoop.adapters.CartaoCreditoAdapter;
import br.com.solbefen.leal.sigcoop.dao.CartaoCreditoDAO;
import br.com.solbefen.leal.sigcoop.vo.CartaoCreditoVO;

public class ListCCActivity extends AppCompatActivity {

    private ListView mListViewCC;
    private MediaPlayer soundTeclado;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        }

        soundTeclado = MediaPlayer.create(this, R.raw.teclado);

        this.mListViewCC = (ListView) findViewById(R.id.listViewPadrao);
        this.mListViewCC.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                soundTeclado.start();
                // The adapter's items are CartaoCreditoVO objects, so position maps straight to
                // the tapped card.
                CartaoCreditoVO vo = (CartaoCreditoVO) l.getAdapter().getItem(position);
                setResult(Activity.RESULT_OK, new Intent().putExtra("num_cartao", vo.getNumCartao()));
                finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new DAO and adapter are built on every resume, and the divider is redrawn as a 1-pixel
        // gray line.
        final CartaoCreditoDAO dao = new CartaoCreditoDAO(getBaseContext());
        mListViewCC.setAdapter(new CartaoCreditoAdapter(getBaseContext(), dao.getAll()));
        mListViewCC.setDivider(new ColorDrawable(ContextCompat.getColor(getBaseContext(), R.color.gray91)));
        mListViewCC.setDividerHeight(1);
    }

    @Override
    public void onBackPressed() {
        // No setResult here, so the caller receives RESULT_CANCELED and no card number.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retorno = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                retorno = super.onOptionsItemSelected(item);
                break;
        }
        return retorno;
    }

    @Override
    protected void onDestroy() {
        // Frees the sound player created in onCreate.
        soundTeclado.release();
        super.onDestroy();
    }
}
