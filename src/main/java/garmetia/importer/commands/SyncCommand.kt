/*
 * Command base that also injects a SyncHelper for subclasses.
 */
package garmetia.importer.commands

import garmetia.importer.util.SyncHelper

import sirius.kernel.di.std.Part

abstract class SyncCommand : Command() {
    @Part
    protected lateinit var sync: SyncHelper
}
