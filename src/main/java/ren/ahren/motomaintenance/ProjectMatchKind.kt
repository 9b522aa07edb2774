/*
 * Two match kinds; PendingProjectMatch counts shared Chinese only for CHINESE.
 */
package ren.ahren.motomaintenance

internal enum class ProjectMatchKind { CHINESE, ENGLISH }
