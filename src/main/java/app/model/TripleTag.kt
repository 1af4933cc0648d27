/*
 * It declares no members, so implementing it adds only a type marker.
 */
package app.model

interface TripleTag
