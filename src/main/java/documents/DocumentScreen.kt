package documents

/** The screens of the terms acceptance: both documents as buttons, or one document to read. */
enum class DocumentScreen { DEFAULT_DOCUMENTS_SCREEN, TERMS_AND_CONDITIONS_SCREEN, PRIVACY_POLICY_SCREEN }
