/*
 * A sealed hierarchy of block kinds, so a `when` over MdBlock can cover every case without an else
 * branch.
 */
package jp.dordenex.methings.ui

// Simple markdown-like block model.
internal sealed class MdBlock {
  data class Heading(val level: Int, val text: String) : MdBlock()
  data class Paragraph(val text: String) : MdBlock()
  data class Bullet(val marker: String, val text: String) : MdBlock()
  data class Quote(val text: String) : MdBlock()
  data class Code(val lang: String, val code: String) : MdBlock()
}
