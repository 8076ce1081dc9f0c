/*
 * Tree node holding an expression string and its left and right child nodes.
 */
package net.torrario.avg.promia_gp;

// 式の木の節
class Node
{
	String	expression;
	Node	left;
	Node	right;
}
