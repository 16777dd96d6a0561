/*
 * Exposes methods that JavaScript in a WebView can call to delete, view or mark local records,
 * which the page addresses by table name and integer row id. JavaScript calls arrive off the main
 * thread, so each method posts its work through a Handler on the main looper before touching
 * dialogs or views. Delete and mark first ask for confirmation. They then write the row's status
 * column, 0 or 2, through DBHelper and refresh the view for the active tab.
 */
package ixvilor.mobile.simprega;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;

import ixvilor.mobile.simprega.DB.DBHelper;
import ixvilor.mobile.simprega.Fragments.Revisar;

public class WebAppInterface {
    Context cntxt;
    Handler handler;
    FuncionesGenerales func;
    DBHelper dbH;
    /**
     * The WebView this interface is attached to; eliminar reloads it when tab 6 is active.
     */
    WebView wv;
    WebAppInterface(Context _cntxt, WebView _wv) {
        cntxt = _cntxt;
        // A Handler bound to the main looper lets runOnUiThread work from a plain Context without
        // an Activity.
        handler = new Handler(cntxt.getMainLooper());
        func = FuncionesGenerales.getInstance(cntxt);
        dbH = DBHelper.getInstance(cntxt, Constants.SQLITE_DB_NAME, null, 19);
        wv = _wv;
    }

    private void runOnUiThread(Runnable r) {
        handler.post(r);
    }

/**
 * Asks for confirmation, then writes status 0 to row _ind of _tbl. The status map is built before
 * posting so the dialog listener can capture it. The outer try guards only the posting, and errors
 * while building the dialog are caught inside the Runnable.
 */
@JavascriptInterface public void eliminar(final int _ind, final String _tbl) {
        try {
            final Map<String, String> filt = new HashMap<>();
            filt.put("status","0");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new AlertDialog.Builder(cntxt).setIcon(R.mipmap.ic_launcher).setTitle(cntxt.getString(R.string.msg_confirmar)).setMessage(cntxt.getString(R.string.msg_seguro_eliminar)).setCancelable(false).setPositiveButton(cntxt.getString(R.string.lbl_si), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The message below is shown regardless of the boolean
                                // updateWithMap returns.
                                dbH.updateWithMap(_tbl,_ind,filt);

                                func.alert(cntxt.getString(R.string.msg_eliminado));
                                // Tab 6 reloads this WebView using Constants.main_id cast to int,
                                // and tab 4 calls fnGenerar on the Revisar fragment for the same
                                // table.
                                if (Constants.tab_active == 6) {
                                    func.updateWebView(wv, (int)Constants.main_id, _tbl);
                                }
                                if (Constants.tab_active == 4) {
                                    ((Revisar) Constants.MAP_FR.get(4)).fnGenerar(_tbl);
                                }
                            }

                        }).setNegativeButton(cntxt.getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the detail view for row id of tbl2 on the main thread, passing the id as text.
     */
    @JavascriptInterface public void ver(final int id, final String tbl2) {
        try {


            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        func.viewDetail(cntxt,tbl2,String.valueOf(id));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface public void ver2(final int i) {
        try {


            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as ver, but also passes tbl_id through to viewDetail_ubic.
     */
    @JavascriptInterface public void ver_ubic(final int id, final String tbl2, final String tbl_id) {
        try {


            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        func.viewDetail_ubic(cntxt,tbl2,String.valueOf(id),tbl_id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same confirmation flow as eliminar, but it writes status 2 and refreshes only tab 4. Tab 6
     * is not reloaded here.
     */
    @JavascriptInterface public void marcar_envio(final int _ind, final String _tbl) {
        try {
            final Map<String, String> filt = new HashMap<>();
            filt.put("status","2");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new AlertDialog.Builder(cntxt).setIcon(R.mipmap.ic_launcher).setTitle(cntxt.getString(R.string.msg_confirmar_marcar)).setMessage(cntxt.getString(R.string.msg_seguro_marcar_para_envio)).setCancelable(false).setPositiveButton(cntxt.getString(R.string.lbl_si), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dbH.updateWithMap(_tbl,_ind,filt);

                                func.alert(cntxt.getString(R.string.msg_marcado), "success");
                                if (Constants.tab_active == 4) {
                                    ((Revisar) Constants.MAP_FR.get(4)).fnGenerar(_tbl);
                                }
                            }

                        }).setNegativeButton(cntxt.getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
