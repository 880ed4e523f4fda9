package net.midemex.ui.scheduled

interface ScheduledMvpView
