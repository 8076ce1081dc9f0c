package net.torrario.avg.promia_gp;

// データクラスの基底
class TData
{
}
