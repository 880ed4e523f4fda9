package net.midemex.ui.document

interface DocumentMvpView
