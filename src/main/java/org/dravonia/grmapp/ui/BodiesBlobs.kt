/*
 * Bundles a list of protobuf bodies with byte blobs keyed by unsigned integers.
 */
package org.dravonia.grmapp.ui

import kotlinx.io.bytestring.ByteString
import protokt.v1.grm.protobuf.Body

data class BodiesBlobs(val bodies: List<Body>, val blobs: Map<UInt, ByteString>)
