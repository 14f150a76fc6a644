package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.Category
import br.com.oblarel.tv.data.FeaturedContent
import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.Section
import java.text.Normalizer

val MediaItemDto.displayTitle: String
    get() = name ?: title ?: "Sem nome"

val MediaItemDto.poster: String?
    get() = streamIcon ?: streamIconCamel ?: icon ?: cover

fun mediaKey(section: Section, item: MediaItemDto): String {
    // Falls back to the title's hash when every id is null, so same-titled items share a key. The
    // section prefix keeps equal ids from different sections apart.
    val id = item.streamId ?: item.streamIdCamel ?: item.movieId ?: item.movieIdCamel ?: item.vodId ?: item.vodIdCamel ?: item.seriesId ?: item.seriesIdCamel ?: item.id ?: item.displayTitle.hashCode()
    return "${section.name}:$id"
}

private val FeaturedContent.displayTitle: String
    get() = title.takeIf { it.isNotBlank() } ?: broadcastPlatform ?: "Ao vivo"

internal val FeaturedContent.fallbackCategoryIds: List<String>
    get() = buildList {
        categoryId?.takeIf { it.isNotBlank() }?.let(::add)
        addAll(categoryIds.filter { it.isNotBlank() })
    }.distinct()

internal fun Category.matchesFeatured(featured: FeaturedContent): Boolean {
    // This is a substring test. The aliases are already normalized the same way.
    val normalizedName = name.normalizedToken()
    return featured.categoryAliases.any { alias ->
        alias.isNotBlank() && normalizedName.contains(alias)
    }
}

// Normalized channel/platform names, extended with related genre and service keywords.
private val FeaturedContent.categoryAliases: List<String>
    get() {
        val aliases = listOfNotNull(channelFilter, broadcastPlatform, description)
            .flatMap { raw ->
                listOf(raw, raw.normalizedToken())
            }
            .map { it.normalizedToken() }
            .filter { it.isNotBlank() }
            .toMutableList()

        // Keyword checks are substring matches over all aliases joined together.
        val compact = aliases.joinToString(" ")
        if (compact.contains("premiere")) {
            aliases += listOf("premiere", "ppv", "pay per view")
        }
        if (compact.contains("sportv") || compact.contains("espn") || compact.contains("disney") || compact.contains("tnt")) {
            aliases += listOf("esporte", "esportes", "sports")
        }
        if (compact.contains("prime")) {
            aliases += listOf("prime", "amazon", "streaming")
        }
        if (compact.contains("paramount")) {
            aliases += listOf("paramount", "streaming")
        }
        if (compact.contains("max") || compact.contains("hbo")) {
            aliases += listOf("max", "hbo", "streaming")
        }
        if (compact.contains("caze") || compact.contains("cazetv")) {
            aliases += listOf("caze", "cazetv", "youtube")
        }
        return aliases.distinct()
    }

// Strips diacritics, lowercases and collapses non-alphanumeric runs into single spaces.
private fun String.normalizedToken(): String {
    // NFD splits accented letters into a base letter plus combining marks, which are then dropped,
    // so "Ação" becomes "acao".
    val stripped = Normalizer.normalize(this, Normalizer.Form.NFD).replace("\\p{Mn}+".toRegex(), "")
    return stripped.lowercase().replace("[^a-z0-9]+".toRegex(), " ").trim()
}

/**
 * The result always falls in 0 until size, even for negatives: -1.floorMod(5) is 4. A size of zero
 * throws ArithmeticException.
 */
internal fun Int.floorMod(size: Int): Int = ((this % size) + size) % size
