package br.com.oblarel.tv.data

// Matches the fixed review account: user name case-insensitively, password exactly.
fun Session.isReviewUser(): Boolean =
    username.equals("reviewer@demo", ignoreCase = true) && password == "REVIEW_PASSWORD"
