/*
 * Marker type the chat presenter is bound to; it declares no methods.
 */
package net.midemex.ui.chat

interface ChatMvpView
