/*
 * Shows purchase and notice dialogs and asks Billing.isPaid whether the game is paid. A paid
 * answer sets the shared Authentication flag, saves it and hides the title's Site button. isBusy
 * reports whether the last dialog shown is still open, which Avg's PAuthenticationFailWait polls.
 */
package net.torrario.avg.promia_gp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

// 購入の確認 (ストアは stubs/billing の Billing)
class TAuthentication
{
	private Avg avg;
	private AlertDialog dialog;

	TAuthentication(Context context)
	{
		avg = (Avg) context;
	}

	// フルバージョンの購入 (タイトルの Site と #storedialog)
	public void showPurchaseDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(avg);
		builder.setTitle("フルバージョン");
		builder.setMessage("すべてのお話を遊べるフルバージョンを購入しますか？");
		builder.setPositiveButton("購入する", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				if (!checkStore()) {
					showMessage("購入できませんでした");
				}
			}
		});
		builder.setNegativeButton("キャンセル", null);
		// Only the latest dialog is kept, so the failure message shown from onClick replaces this
		// one for isBusy.
		dialog = builder.show();
	}

	// ストアに購入済みか尋ね、購入済みなら覚えて Site を消す
	public boolean checkStore()
	{
		if (!Billing.isPaid()) return false;
		avg.authentication.bought = true;
		avg.authentication.save();
		avg.ttitlemenu.siteButtonhide();
		return true;
	}

	// #buycheck で購入されていなかったとき
	public void showNotBought()
	{
		showMessage("フルバージョンが購入されていません");
	}

	// ダイアログが出ている間 true
	public boolean isBusy()
	{
		// False before any dialog has been shown.
		return dialog != null && dialog.isShowing();
	}

	private void showMessage(String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(avg);
		builder.setMessage(msg);
		builder.setPositiveButton("確認", null);
		dialog = builder.show();
	}
}
