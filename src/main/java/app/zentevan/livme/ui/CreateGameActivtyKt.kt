package app.zentevan.livme.ui

/**
 * Request code for gallery picks; must not clash with other request codes the same activity
 * handles.
 */
const val GALLERY_REQUEST = 222
