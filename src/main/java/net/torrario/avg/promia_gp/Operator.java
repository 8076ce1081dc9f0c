package net.torrario.avg.promia_gp;

// 式の中の演算子の位置
class Operator
{
	int		pos;		// 位置 (-1 = なし)
	int		size;		// 文字数
	int		operator;	// 0 = 二項, 1 = 符号, 2 = 否定, 3 = ビット反転
}
