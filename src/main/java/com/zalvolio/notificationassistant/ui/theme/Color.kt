/*
 * Declares the app's fixed palette as top-level constants: a light set, a dark set with the same
 * fourteen role names, and three status colors.
 */
package com.zalvolio.notificationassistant.ui.theme

import androidx.compose.ui.graphics.Color

// Light Theme Colors
val PrimaryLight = Color(0xFF1E56A0)
/**
 * Color here takes a packed 0xAARRGGBB value, so the leading FF makes every constant in this file
 * fully opaque.
 */
val OnPrimaryLight = Color(0xFFFFFFFF)
val PrimaryContainerLight = Color(0xFFD6E4FF)
val OnPrimaryContainerLight = Color(0xFF001B3E)
val SecondaryLight = Color(0xFF006C5F)
val OnSecondaryLight = Color(0xFFFFFFFF)
val SecondaryContainerLight = Color(0xFF73F8E4)
val OnSecondaryContainerLight = Color(0xFF00201B)
val BackgroundLight = Color(0xFFF8F9FE) 
val SurfaceLight = Color(0xFFFFFFFF)     
val SurfaceVariantLight = Color(0xFFEFF1F8) 
val OnSurfaceLight = Color(0xFF1A1C20)
val OnSurfaceVariantLight = Color(0xFF44474E) 
val OutlineLight = Color(0xFF74777F)

// Dark Theme Colors
val PrimaryDark = Color(0xFFA8C8FF)
val OnPrimaryDark = Color(0xFF003062)
val PrimaryContainerDark = Color(0xFF00468B)
/**
 * Uses the same value as PrimaryContainerLight, just as OnSecondaryContainerDark uses the same
 * value as SecondaryContainerLight.
 */
val OnPrimaryContainerDark = Color(0xFFD6E4FF)
val SecondaryDark = Color(0xFF53DBC8)
val OnSecondaryDark = Color(0xFF003730)
val SecondaryContainerDark = Color(0xFF005147)
val OnSecondaryContainerDark = Color(0xFF73F8E4)
val BackgroundDark = Color(0xFF111318) 
val SurfaceDark = Color(0xFF191C22) 
val SurfaceVariantDark = Color(0xFF262A32) 
val OnSurfaceDark = Color(0xFFE2E2E9)
val OnSurfaceVariantDark = Color(0xFFC4C6D0)
val OutlineDark = Color(0xFF8E9099)

// 狀態顏色
val StatusSuccess = Color(0xFF10B981)
/**
 * Each status color has one value rather than a light and dark pair.
 */
val StatusWarning = Color(0xFFF59E0B) 
val StatusError = Color(0xFFEF4444)
