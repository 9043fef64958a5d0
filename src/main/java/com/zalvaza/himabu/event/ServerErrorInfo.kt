/*
 * Bundles a ServerError with request path, method and optional description text.
 */
package com.zalvaza.himabu.event

import com.zalvaza.himabu.api.error.ServerError

class ServerErrorInfo(val serverError: ServerError, val path: String, val method: String, val description: String?)
