package net.torrario.avg.promia_gp;

//フラグのパラメータ
class FlagParam
{
	/**
	 * Plain holder whose fields are package-visible with no range checks.
	 */
	int		type;	// フラグのタイプ
	int		index;	// フラグのインデックス
}
