package com.melteVan.model;

public class AnalyticsEvent extends com.melteVan.models.events.AnalyticsEvent {
}
