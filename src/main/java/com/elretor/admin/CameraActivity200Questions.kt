package com.elretor.admin
