package com.example.cellsurvey

/**
 * Service endpoints and API keys used by the app.
 */
object Config {
    /** Firestore REST base URL for survey docs. */
    const val FIRESTORE_SURVEY =
        "https://firestore.googleapis.com/v1/projects/your-project-id/databases/(default)/documents/survey/"

    /** Firestore REST base URL for user accounts (document id = user name). */
    const val FIRESTORE_USERS =
        "https://firestore.googleapis.com/v1/projects/your-project-id/databases/(default)/documents/users/"

    /** OpenCellID API key. */
    const val OPENCELLID_API_KEY: String = "YOUR_OPENCELLID_API_KEY"

    /** Collection interval in milliseconds. */
    const val COLLECT_INTERVAL_MS = 5_000L
}
