package com.bravebex
