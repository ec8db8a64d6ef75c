package com.altatix.codemap.inspect.references

import com.altatix.codemap.MapFile
import com.altatix.codemap.inspect.built.BuiltInspector

/** No Built read: the References section then has no findings to link from. */
internal class ReferencesInspectorClosure : suspend (MapFile) -> BuiltInspector.Read? {
    override suspend fun invoke(f: MapFile): BuiltInspector.Read? = null
}
