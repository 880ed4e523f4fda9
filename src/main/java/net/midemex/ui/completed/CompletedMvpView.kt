/*
 * Marker type the completed presenter is bound to, without methods.
 */
package net.midemex.ui.completed

interface CompletedMvpView
