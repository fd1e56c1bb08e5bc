package jp.dordenex.methings.agent
