package com.syvarex.android.polyfazer.model

import com.syvarex.android.polyfazer.model.base.Entity

/**
 * Holds a temporary session together with its optional Cdr
 *
 */
data class TemporarySessionHolder(val session: Session, var cdr: Cdr? = null) : Entity()
