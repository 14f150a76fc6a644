/*
 * Lists the five ways a library listing can be selected.
 */
package br.com.oblarel.tv.ui

enum class LibraryMode {
    All,
    Category,
    Favorites,
    Recent,
    Search,
}
